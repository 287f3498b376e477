/*
 * Runs the book reader: it opens a book's PDF from a per-book cache folder, merges saved XFDF
 * annotations, and shows the book in one of two ways. Style 1 renders the PDF in the PDF view
 * control. Style 2 hides the control and pages through text extracted page by page into a
 * ViewPager. The 1-based page in the static curPosition is kept in step across the seek bar, the
 * page label, the control's page-change callback, the ViewPager's page-selected callback and the
 * page and chapter buttons. Crops chosen in CutAndShareActivity, text size, colour, style and mode
 * are held in the static BookStatus, which finishMe writes to the database along with the last
 * page. A background search fills a result list whose entries jump to and highlight matches.
 */
package com.example.win.koo.ui;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.win.koo.BaseApplication;
import com.example.win.koo.R;
import com.example.win.koo.adapter.ContentsAdapter;
import com.example.win.koo.adapter.SearchResultAdapter;
import com.example.win.koo.adapter.ViewpageAdapter;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.BookChapter;
import com.example.win.koo.bean.BookStatus;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.util.AndroidUtil;
import com.example.win.koo.util.Config;
import com.example.win.koo.util.DateTime;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.util.StrUtils;
import com.example.win.koo.util.UIHelper;
import com.example.win.koo.weight.MyListView;
import com.example.win.koo.weight.ReaderPDFViewCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pdftron.Common.PDFNetException;
import pdftron.FDF.FDFDoc;
import pdftron.PDF.Annot;
import pdftron.PDF.Highlights;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFDraw;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;
import pdftron.PDF.TextExtractor;
import pdftron.PDF.TextSearch;
import pdftron.PDF.TextSearchResult;
import pdftron.PDF.Tools.ToolManager;

/**
 * Every registered click goes through the single onClick switch keyed on view id. The PDF control
 * reports rendering, page changes and taps back through the listener and delegate methods below,
 * and the text ViewPager reports page selection through onPageSelected.
 */
public class ReadBookActivity extends BaseActivity implements View.OnClickListener, PDFViewCtrl.RenderingListener,
		PDFViewCtrl.PageChangeListener, ReaderPDFViewCtrl.PDFViewCtrlDelegate, ViewPager.OnPageChangeListener{
	/**
	 * Values stored in BookStatus.book_crop_type. NO means no crop and ALL puts one rectangle on
	 * every page. SINGLE and DOUBLE are set by onActivityResult when a crop was applied only to
	 * pages with the same parity as the exported page. initBookStatus replays all of these when
	 * the book opens.
	 */
	public static final int BOOK_CROP_NO = 1;
	public static final int BOOK_CROP_ALL = 2;
	public static final int BOOK_CROP_SINGLE = 3;
	public static final int BOOK_CROP_DOUBLE = 4;
	/**
	 * Static and shared. initView loads it from the database for this book or creates it with
	 * defaults, and insertBookStatusToDB writes it back.
	 */
	public static BookStatus bookStatus;
	/**
	 * 1-based current page, written by every navigation path; the ViewPager item index is
	 * curPosition-1. It is static, so initView resets it from the book's last page on each open.
	 */
	public static int curPosition = 1;
	/**
	 * Screen size in pixels, read once in initView. It sizes the contents panel, the search popup,
	 * the colour button spacing and the exported page image.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private ReaderPDFViewCtrl pdfViewCtrl;
	private PDFDoc doc = null;
	private BookDBManager dbManager;
	private Book book;
	/**
	 * Chapters for this book from dbManager.getChapter. getChapterByPage and the chapter buttons
	 * rely on it being sorted by ascending page_no.
	 */
	private List<BookChapter> listAllChapter = new ArrayList<BookChapter>();
	/**当前阅读的章节信息**/
	private int curIndexPage = 0;
	/**
	 * Together with curIndexPage, this is the page range of the chapter last found while seeking.
	 * A progress value strictly between the two reuses currentChapName without another search.
	 */
	private int nextIndexPage = 0;
	/**
	 * Starts at -1 so the first seek bar change always looks up a chapter.
	 */
	private int currentChapterIndex = -1;
	private String currentChapName = "";
	private SeekBar sbReadLocation;
	private TextView tvPageInfo;
	private RelativeLayout layout_seekbar;
	private RelativeLayout layout_option;
	private RelativeLayout layout_title;
	private RelativeLayout layout_tools;
	private LinearLayout layout_contents;
	private RelativeLayout layout_readbook;
	private LinearLayout layout_locationinfo; 
	private RelativeLayout layout_select_result;
	private RelativeLayout layout_readbook_main;
	private RelativeLayout layout_loading_view;
	private Button btnHome;
	private ImageView imgSearch;
	private Button btnContents;
	private Button btnProgress;
	private Button btnPage;
	private Button btnScroll;
	private Button btnOption;
	private View viewShadow;
	private Button btnReadStyle;
	private Button btnPreChpter;
	private Button btnNextChpter;
	private ImageButton imgBtnPrePage;
	private ImageButton imgBtnNextPage;
	/**
	 * True while the title and tool bars are hidden, meaning the next tap should show them.
	 * hideObject sets it to true and showObject sets it to false.
	 */
	private boolean showToolsBar = true;
	private ListView contentsListView;
	private TextView txtBookTitle;
	private ImageView imgCloseContents;
	private ImageButton imgBtnCancel;
	private ImageButton imgBtnPre;
	private ImageButton imgBtnNext;
	private MyListView searchListview;
	private SearchResultAdapter searchResultAdapter;
	/**搜索的内容**/
	private String searchText;
	/**当前打开文档的页面内容**/
	private String pageContent;
	/**字号**/
	private int txtSize = -1;
	/**
	 * Last value of the brightness seek bar. setScreenLight restores it when the option controls
	 * are set up again after the first time.
	 */
	private int lightProgress;
	private PopupWindow optionWindow;
	private PopupWindow searchWindow;
	private RelativeLayout layout_txt_lessen;
	private RelativeLayout layout_txt_largen;
	private ImageView imgLessen;
	private ImageView imgLargen;
	private SeekBar sbLight;
	private Button btnColor1;
	private Button btnColor2;
	private Button btnColor3;
	private Button btnColor4;
	private Button btnColor5;
	private Button btnColor6;
	private ImageView btnCutWhiteEdge;
	private ImageView btnShareImg;
	private ImageView imgRemoveText;
	private TextView txtSearchRecord;
	private ProgressBar searchLoadBar;
	private ProgressBar loadImgBar;
	private Dialog loadDialog;
	/**
	 * Per-book folder that holds the PDF file and annot.xfdf. It ends in "/" so that file names
	 * can be appended directly.
	 */
	private String bookCacheDir;
	private String annotFile;
	/**
	 * Cleared by the first onPageChange, which sends the control to the saved page instead of
	 * recording the page the control opened on.
	 */
	private boolean isFirstRead = true;
	/**
	 * Makes onRenderingFinished hide the loading view only once.
	 */
	private boolean isFirstLoading = true;
	/**
	 * Extracted text keyed by 1-based page number. It is synchronized because getBookContent and
	 * onPageSelected write to it from background threads while it is also handed out through
	 * getBookContentMap.
	 */
	private Map<Integer,String> bookContentMap = Collections.synchronizedMap(new HashMap<Integer,String>());
	private ViewpageAdapter viewpageAdapter;
	private ViewPager viewPager;
	/**
	 * Returns the live map itself, so callers see entries as the background tasks add them.
	 */
	public Map<Integer, String> getBookContentMap() {
		return bookContentMap;
	}
	
	/**
	 * While the thumb is dragged, only the label and the chapter title follow it; the reader jumps
	 * to the page when the thumb is released.
	 */
	private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress 0 is lifted to 1 because pages are 1-based, so dragging to the far left
			// lands on page 1.
			curPosition = seekBar.getProgress();
			if (curPosition == 0) {
				curPosition = 1;
			}
			pdfViewCtrl.setCurrentPage(curPosition);
			layout_locationinfo.setVisibility(View.GONE);
			tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
			// In the text style, the cached pages around the old position are discarded and
			// getBookContent extracts the pages around the new one, then moves the ViewPager
			// there.
			if (bookStatus.getBook_style() == 2) {
				bookContentMap.clear();
				getBookContent();
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// The location box is shown while dragging and hidden again on release.
			if (layout_locationinfo.getVisibility() == View.GONE) {
				layout_locationinfo.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			tvPageInfo.setText(progress+" / "+sbReadLocation.getMax());
			// Chapter lookup is skipped while progress stays strictly between the cached chapter
			// start and the next chapter's start, so a drag within one chapter does no search.
			if (listAllChapter.size() > 0) {
				if (currentChapterIndex == -1 || (progress <= curIndexPage || progress >= nextIndexPage)) {
					int total = listAllChapter.size();
					currentChapterIndex = getChapterByPage(progress);
					// Index 0 is also returned for pages before every chapter. Its range ends at
					// chapter 1's page only when there are more than two chapters; otherwise the
					// range collapses to one page, so each later move searches again.
					if (currentChapterIndex == 0) {
						BookChapter chap = listAllChapter.get(0);
						currentChapName = chap.getChapter_tile();
						curIndexPage = chap.getPage_no();
						if (total > 2) {
							nextIndexPage = listAllChapter.get(1).getPage_no();
						} else {
							nextIndexPage = curIndexPage;
						}
					} else if (currentChapterIndex == total-1) {
						BookChapter chap = listAllChapter.get(currentChapterIndex);
						currentChapName = chap.getChapter_tile();
						curIndexPage = chap.getPage_no();
						nextIndexPage = curIndexPage;
					} else {
						BookChapter chap = listAllChapter.get(currentChapterIndex);
						currentChapName = chap.getChapter_tile();
						curIndexPage = chap.getPage_no();
						nextIndexPage = listAllChapter.get(currentChapterIndex+1).getPage_no();
					}
				}
			}
			// With no chapters the title stays the book name that initView set.
			txtBookTitle.setText(currentChapName);
		}
	};
	private boolean isContentViewShowing = false;
	private int contents_width;
	private ContentsAdapter contentsAdapter;
	private SearchTextTask searchTextTask;
	private boolean isTaskRun = false;
	/**
	 * Search hits, each a map with "highlights" (PDFNet Highlights), "searchresult" (the
	 * surrounding text as returned by StrUtils.getNewStr) and "resultnum" (page number).
	 * SearchTextTask appends to it on the UI thread, and searchResultAdapter shows it.
	 */
	private List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>();
	/**
	 * Index in resultList of the hit shown last, or -1 when none is shown, so that highLightNext
	 * starts at 0.
	 */
	private int index = -1;
	/**
	 * Each edit hides the search status row. The clear-text icon is shown only when the trimmed
	 * text is not empty.
	 */
	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (editContentsSearch.getText().toString().trim().length() > 0) {
				imgRemoveText.setVisibility(View.VISIBLE);
				if (layout_find_search.getVisibility() == View.VISIBLE) {
					layout_find_search.setVisibility(View.GONE);
				}
			} else {
				imgRemoveText.setVisibility(View.GONE);
				if (layout_find_search.getVisibility() == View.VISIBLE) {
					layout_find_search.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	/**
	 * Set on a configuration change so that popOptionWindow inflates a fresh popup on its next
	 * call.
	 */
	private boolean isChangeOrientation = false;
	/**
	 * Upper bound of the brightness seek bar. Progress is divided by 255.0 to give the window
	 * brightness in the 0 to 1 range.
	 */
	private final int MAX_BRIGHTNESS = 255;
	/**
	 * The first setScreenLight reads the system brightness; later calls reuse lightProgress.
	 */
	private boolean isFirst = true;
	/**
	 * Set by cutWhiteEdge or shareImg and read by LoadImgTask on a background thread.
	 * onActivityResult also puts a saved crop back on page.
	 */
	private PDFDraw pdfDraw;
	private Page page;
	/**原始页面的宽高**/
	private double originalwidth, originalheight;
	/**视图的宽高**/
	private double viewwidth,viewheight;
	/**各页原始媒体框坐标集合**/
	private List<Double> allPageSizeList;
	/**
	 * Static flag: set to false before an export for cropping and to true before an export for
	 * sharing.
	 */
	public static boolean isShare = false;
	/**
	 * Page exported for cropping or sharing. It also names the PNG file and decides which page
	 * parity a partial crop affects.
	 */
	private int currentPage = -1;
	/**
	 * True when an export moved the control from presentation mode 1 to 2, so that
	 * onActivityResult moves it back.
	 */
	private boolean isSingleMode = false;
	/**剪切索引字符串**/
	private String cutIndexString;
	/**
	 * Set by changeReadStyle so that the next getBookContent completion builds a new
	 * ViewpageAdapter.
	 */
	private boolean isFirstGetPageContent = false;
	/**书的总页数**/
	private int bookPageCount;
	
	/**
	 * Overridden with empty bodies; all setup runs in onCreate and initView.
	 */
	@Override
	protected void preOnCreate() {}
	
	@Override
	protected void postOnCreate(Bundle savedInstanceState) {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// PDFNet is set up before setContentView inflates the PDF control and before initView
		// opens the document. A failure here is only logged.
		try {
			PDFNet.initialize(this, R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
			// 100 * 1024 * 1024 = 104857600 bytes of viewer cache, with default disk caching
			// turned off.
			PDFNet.setViewerCache(100 * 1024 * 1024, false);
			PDFNet.setDefaultDiskCachingEnabled(false);
			// Maps each of these font names to a TTF file in the app's assets.
			PDFNet.addFontSubst("Eu-bx", "file:///android_asset/Eu-bx.ttf");
			PDFNet.addFontSubst("Eu-bz", "file:///android_asset/Eu-bz.ttf");
			PDFNet.addFontSubst("Eu-fx", "file:///android_asset/Eu-fx.ttf");
			PDFNet.addFontSubst("Eu-fz", "file:///android_asset/Eu-fz.ttf");
			PDFNet.addFontSubst("Eu-hx", "file:///android_asset/Eu-hx.ttf");
			PDFNet.addFontSubst("Eu-hz", "file:///android_asset/Eu-hz.ttf");
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		
		// Full screen with no title bar. requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		setContentView(R.layout.activity_readbook);
		initView();
	}
	
	/**
	 * Loads the book, its saved status, the views and the PDF document. If the document cannot be
	 * opened, it shows a toast and leaves through backtoActivity without calling initFunc, so no
	 * listeners or crops are set up.
	 */
	private void initView() {
		dbManager = new BookDBManager(ReadBookActivity.this);
		// The Book must arrive as a Parcelable extra under ".par". Its id, name, last page and
		// page count are all read below.
		book = getIntent().getParcelableExtra(".par");
		layout_loading_view = (RelativeLayout) findViewById(R.id.layout_loading_view);
		bookStatus = dbManager.queryBookStatusByBookId((int)book.getBook_id());
		
		// With no saved status, the defaults are a white background, book_mode 2, no crop, style
		// 1, and text size 20 on pads and 17 on phones. The status only reaches the database
		// through insertBookStatusToDB when the reader leaves.
		if (bookStatus == null) {
			bookStatus = new BookStatus();
			bookStatus.setBook_color("#FFFFFF");
			bookStatus.setBook_id(book.getBook_id());
			bookStatus.setBook_mode(2);
			bookStatus.setBook_crop_type(BOOK_CROP_NO);
			bookStatus.setBook_style(1);
			bookStatus.setPad_text_size(20);
			bookStatus.setPhone_text_size(17);
		}
		// The loading view is shown only for the PDF style; onRenderingFinished hides it after the
		// first render.
		if (bookStatus.getBook_style() == 1) {
			layout_loading_view.setVisibility(View.VISIBLE);
		} else if (bookStatus.getBook_style() == 2) {
			layout_loading_view.setVisibility(View.GONE);
		}
		{
			pdfViewCtrl = (ReaderPDFViewCtrl) findViewById(R.id.pdfviewctrl);
			sbReadLocation = (SeekBar) findViewById(R.id.sbReadLocation);
			tvPageInfo = (TextView) findViewById(R.id.txtPageinfo);
			layout_seekbar = (RelativeLayout) findViewById(R.id.layout_seekbar);
			layout_title = (RelativeLayout) findViewById(R.id.layout_title);
			layout_tools = (RelativeLayout) findViewById(R.id.layout_tools);
			layout_contents = (LinearLayout) findViewById(R.id.layout_contents);
			layout_readbook = (RelativeLayout) findViewById(R.id.layout_readbook);
			layout_locationinfo = (LinearLayout) findViewById(R.id.layout_locationinfo);
			layout_select_result = (RelativeLayout) findViewById(R.id.layout_select_result);
			layout_option = (RelativeLayout) findViewById(R.id.layout_option);
			layout_readbook_main = (RelativeLayout) findViewById(R.id.layout_readbook_main);
			btnHome = (Button) findViewById(R.id.btn_go_bookself);
			imgSearch = (ImageView) findViewById(R.id.img_search);
			btnContents = (Button) findViewById(R.id.btn_contents);
			btnProgress = (Button) findViewById(R.id.btn_progress);
			btnPage = (Button) findViewById(R.id.btn_page);
			btnScroll = (Button) findViewById(R.id.btn_scroll);
			btnOption = (Button) findViewById(R.id.btn_option);
			viewShadow = findViewById(R.id.view_shadow);
			btnPreChpter = (Button) findViewById(R.id.btn_pre_chapter);
			btnNextChpter = (Button) findViewById(R.id.btn_next_chapter);
			imgBtnPrePage = (ImageButton) findViewById(R.id.imgbtn_pre_page);
			imgBtnNextPage = (ImageButton) findViewById(R.id.imgbtn_next_page);
			contentsListView = (ListView) findViewById(R.id.listview_contents);
			txtBookTitle = (TextView) findViewById(R.id.txt_book_title);
			imgCloseContents = (ImageView) findViewById(R.id.img_close_contents);
			imgBtnCancel = (ImageButton) findViewById(R.id.imgbtn_cancel);
			imgBtnPre = (ImageButton) findViewById(R.id.imgbtn_pre);
			imgBtnNext = (ImageButton) findViewById(R.id.imgbtn_next);
			loadImgBar = (ProgressBar) findViewById(R.id.load_img);
			viewPager = (ViewPager) findViewById(R.id.view_pager);
			
			screenWidth = UIHelper.getScreenWidth(this);
			screenHeight = UIHelper.getScreenHeight(this);
			contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			
			// The control's own pan toolbar and page number indicator are turned off; this screen
			// supplies its own page label and tools.
			ToolManager toolManager = new ToolManager(pdfViewCtrl);
			toolManager.setBuiltInPanModeToolbarEnable(false);
			toolManager.setBuiltInPageNumberIndicatorVisible(false);
			pdfViewCtrl.setToolManager(toolManager);
			pdfViewCtrl.setDelegate(this);
			pdfViewCtrl.setImageSmoothing(false);
			pdfViewCtrl.setCaching(true);
			pdfViewCtrl.setInteractionEnabled(true);
			pdfViewCtrl.setProgressiveRendering(true);
			pdfViewCtrl.setOverprint(0);
			pdfViewCtrl.setPathHinting(false);
			
			
			// The title shows the book name until the seek bar finds a chapter.
			currentChapName = book.getBook_name();
			curPosition = book.getLast_page_number();
			bookPageCount = book.getPage_count();
			// A stored last page of 0 or less opens page 1.
			if (curPosition <= 0) {
				curPosition = 1;
			}
			// The seek bar runs from 0 to the page count; a release at 0 is lifted to 1.
			sbReadLocation.setMax(bookPageCount);
			sbReadLocation.setProgress(curPosition);
			tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
			listAllChapter = dbManager.getChapter(book);
			// <storage>/indaa/Cache/<book id>/ holds the book file under getBookFmFileName and
			// annot.xfdf, which onDestroy writes back to.
			bookCacheDir = SDCard.getInstance(this).path() + "/indaa/Cache/" + book.getBook_id()+"/";
			annotFile = bookCacheDir + "annot.xfdf";
			File file;
			try {
				file = new File(bookCacheDir + book.getBookFmFileName());
				// The document is read from a file stream and initStdSecurityHandler is called
				// before annotations are merged and the control gets the document.
				doc = new PDFDoc(new FileInputStream(file));
				doc.initStdSecurityHandler("YOUR_PDF_PASSWORD");
				// Annotations saved by onDestroy in an earlier session are merged before setDoc,
				// so they appear on the first render.
				if (new File(annotFile).exists()) {
					FDFDoc fdoc = FDFDoc.createFromXFDF(annotFile);
					doc.fdfMerge(fdoc);
				}
				pdfViewCtrl.setLongClickable(true);
				pdfViewCtrl.setRenderingListener(this);
				pdfViewCtrl.setPageChangeListener(this);
				pdfViewCtrl.setDoc(doc);
			} catch (PDFNetException e) {
				doc = null;
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				doc = null;
				e.printStackTrace();
			} catch (IOException e) {
				doc = null;
				e.printStackTrace();
			}
			// Each of the three failures above sets doc to null and ends here.
			if (doc == null) {
				AndroidUtil.showToast(ReadBookActivity.this, "书籍打开失败");
				backtoActivity();
				return;
			}
			initFunc();
		}
	}

	/**
	 * Registers the clicks and the contents list, records every page's media box for later crop
	 * resets, then applies the saved status and starts with the bars hidden.
	 */
	private void initFunc() {
		btnHome.setOnClickListener(this);
		imgSearch.setOnClickListener(this);
		btnContents.setOnClickListener(this);
		btnProgress.setOnClickListener(this);
		btnOption.setOnClickListener(this);
		btnPage.setOnClickListener(this);
		btnScroll.setOnClickListener(this);
		imgCloseContents.setOnClickListener(this);
		imgBtnCancel.setOnClickListener(this);
		imgBtnPre.setOnClickListener(this);
		imgBtnNext.setOnClickListener(this);
		btnPreChpter.setOnClickListener(this);
		btnNextChpter.setOnClickListener(this);
		imgBtnPrePage.setOnClickListener(this);
		imgBtnNextPage.setOnClickListener(this);
		// Jumps to the chapter's first page and keeps the label and seek bar in step. In the text
		// style, the pages around the new position are extracted again and the ViewPager moves
		// there.
		contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closeContentsView();
				curPosition = listAllChapter.get(position).getPage_no();
				pdfViewCtrl.setCurrentPage(curPosition);
				sbReadLocation.setProgress(curPosition);
				tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
			    if (bookStatus.getBook_style() == 2) {
			    	getBookContent();
				}
			}
		});
		pdfViewCtrl.setPageViewMode(1);
		// Fills allPageSizeList, which cutWhiteEdge and the crop reset in onActivityResult index
		// by page.
		getAllPageSize();
		initBookStatus();
		pdfViewCtrl.setPageBorderVisibility(false);
		sbReadLocation.setOnSeekBarChangeListener(changeListener);
		// Leaves all bars hidden with showToolsBar true, so the first tap shows them.
		hideObject();
	}

	/**
	 * Extracts the current page and its neighbours into bookContentMap on a background thread with
	 * a spinner shown, then moves the ViewPager to curPosition on the UI thread.
	 */
	private void getBookContent() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadImgBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Page 1 loads pages 1 and 2, and the last page loads the last two. Any other page
				// loads three pages; for example, curPosition 7 loads pages 6, 7 and 8.
				if (curPosition == 1) {
					bookContentMap.put(curPosition, getCurrentPageContent(curPosition));
					bookContentMap.put(curPosition+1, getCurrentPageContent(curPosition+1));
				} else if (curPosition == bookPageCount) {
					bookContentMap.put(curPosition-1, getCurrentPageContent(curPosition-1));
					bookContentMap.put(curPosition, getCurrentPageContent(curPosition));
				} else {
					bookContentMap.put(curPosition-1, getCurrentPageContent(curPosition-1));
					bookContentMap.put(curPosition, getCurrentPageContent(curPosition));
					bookContentMap.put(curPosition+1, getCurrentPageContent(curPosition+1));
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// After a switch from the PDF style, the adapter is rebuilt here with the current
				// text size. When the book opens in the text style, initBookStatus builds the
				// adapter instead.
				if (isFirstGetPageContent) {
					isFirstGetPageContent = false;
					viewpageAdapter = new ViewpageAdapter(ReadBookActivity.this, bookPageCount, txtSize);
					viewPager.setAdapter(viewpageAdapter);
					viewPager.setOnPageChangeListener(ReadBookActivity.this);
				}
				loadImgBar.setVisibility(View.GONE);
				// ViewPager items are 0-based, so page n is item n-1; false means the move is not
				// animated.
				viewPager.setCurrentItem(curPosition-1, false);
			}
		}.execute();
	}

	/**
	 * Keeps the label and seek bar on the new page and prefetches at most one missing neighbour.
	 * position is 0-based, so key position is the page before and key position+2 the page after.
	 * For example, item 4 is page 5 and the keys checked are 4 and 6, with the earlier page
	 * fetched first.
	 */
	@Override
	public void onPageSelected(final int position) {
		curPosition = position+1;
		tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
		sbReadLocation.setProgress(curPosition);
		// At the first and last items no prefetch runs and a toast reports the boundary.
		if (position > 0 && position < bookPageCount-1) {
			if (!bookContentMap.containsKey(position)) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						// The text reaches onPostExecute through the pageContent field, and
						// onPostExecute stores it in the map on the UI thread.
						pageContent = getCurrentPageContent(position);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						bookContentMap.put(position, pageContent);
					}
				}.execute();
			}else if (!bookContentMap.containsKey(position+2)) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						pageContent = getCurrentPageContent(position+2);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						bookContentMap.put(position+2, pageContent);
					}
				}.execute();
			}
		} else if (position == 0) {
			AndroidUtil.showToast(ReadBookActivity.this, "当前为第一页");
		} else if (position == bookPageCount-1) {
			AndroidUtil.showToast(ReadBookActivity.this, "当前为最后一页");
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	public String getCurrentPageContent(int currpage) {
		StringBuilder sb = null;
		try {
			Page page = doc.getPage(currpage);
			TextExtractor txt = new TextExtractor();
			txt.begin(page);
			int para_num = 0;
			int cur_flow_id = -1, cur_para_id = -1;
			sb = new StringBuilder();
			for (TextExtractor.Line line=txt.getFirstLine(); line.isValid(); line=line.getNextLine())
			{
				// Lines with no words are skipped, so they never open a paragraph.
				if (line.getNumWords() == 0) continue;
				// When the text flow changes, the open paragraph is closed with a newline and
				// cur_para_id is reset. The paragraph check below then treats the line as a new
				// paragraph without adding a second newline.
				if (cur_flow_id != line.getFlowID()) {
					if (cur_flow_id != -1 && cur_para_id != -1) {
						cur_para_id = -1;
						sb.append("\n");
					}
					cur_flow_id = line.getFlowID();
				}
				if (cur_para_id != line.getParagraphID()) {
					if (cur_para_id != -1) {
						sb.append("\n");
					}
					cur_para_id = line.getParagraphID();
					// indent every paragraph except the first one
					if (++para_num > 1) {
						sb.append("\n");
						sb.append("　　");
					}
				}
				for (TextExtractor.Word word=line.getFirstWord(); word.isValid(); word=word.getNextWord())
				{
					Rect bbox = word.getBBox();
					System.out.print("<Word box=\"" + bbox.getX1() + ", " + bbox.getY1() + ", " + bbox.getX2() + ", " + bbox.getY2() + "\"");
					// Zero-length words add nothing.
					int sz = word.getStringLen();
					if (sz != 0)
					{
						String result = word.getString();
						sb.append(result);
					}
				}
			}
			// Closes the last paragraph. A page with no words leaves both ids at -1 and returns an
			// empty string.
			if (cur_flow_id != -1 && cur_para_id != -1) {
				sb.append("\n");
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	@Override
	public void onRenderingFinished() {
		// Only the first completed render hides the loading view; later renders do nothing here.
		if (isFirstLoading) {
			while (!pdfViewCtrl.isFinishedRendering(true)) {}
			if (layout_loading_view.getVisibility() == View.VISIBLE) {
				layout_loading_view.setVisibility(View.GONE);
			}
			isFirstLoading = false;
		}
	}

	@Override
	public void onRenderingStarted() {}
	
	/**
	 * Applies the saved status: page colour, presentation mode with its matching mode button, text
	 * size for the device type, the text style view, and saved crops. book_mode 2 selects
	 * presentation mode 1 and shows btnScroll; any other value selects mode 2 and shows btnPage.
	 */
	private void initBookStatus() {
		pdfViewCtrl.setDefaultPageColor(Color.parseColor(bookStatus.getBook_color()));
		if (bookStatus.getBook_mode() == 2) {
			pdfViewCtrl.setPagePresentationMode(1);
			btnScroll.setVisibility(View.VISIBLE);
			btnPage.setVisibility(View.GONE);
		}else {
			pdfViewCtrl.setPagePresentationMode(2);
			btnScroll.setVisibility(View.GONE);
			btnPage.setVisibility(View.VISIBLE);
		}
		if (AndroidUtil.isPad(this)) {
			txtSize = bookStatus.getPad_text_size();
		} else {
			txtSize = bookStatus.getPhone_text_size();
		}
		// Text style: hides the PDF control and search, gives the mode button its stopped
		// drawable, and builds the ViewPager with one item per page before loading text around
		// curPosition.
		if (bookStatus.getBook_style() == 2) {
			pdfViewCtrl.setVisibility(View.GONE);
			imgSearch.setVisibility(View.GONE);
			applyButton();
			viewpageAdapter = new ViewpageAdapter(ReadBookActivity.this, bookPageCount, txtSize);
			viewPager.setAdapter(viewpageAdapter);
			viewPager.setBackgroundColor(Color.parseColor(bookStatus.getBook_color()));
			viewPager.setOnPageChangeListener(this);
			getBookContent();
		}
		try {
			// Saved crops are strings that StrUtils.getRectIndexList parses. The first four values
			// become the Rect as x1, y1, x2, y2.
			if (bookStatus.getBook_crop_type() == BOOK_CROP_ALL) {
				List<Double> list = StrUtils.getRectIndexList(bookStatus.getBook_crop_all());
				Rect rect = new Rect(list.get(0), list.get(1), list.get(2), list.get(3));
				for (int i = 1; i <= doc.getPageCount(); i++) {
					Page page = doc.getPage(i);
					page.setCropBox(rect);
				}
				pdfViewCtrl.updatePageLayout();
			}
			// DOUBLE: odd pages get the single crop when one is stored, and even pages get the
			// double crop. With 5 pages, pages 1, 3 and 5 use book_crop_single and pages 2 and 4
			// use book_crop_double.
			if (bookStatus.getBook_crop_type() == BOOK_CROP_DOUBLE) {
				if (!StrUtils.isStringEmpty(bookStatus.getBook_crop_single())) {
					List<Double> list = StrUtils.getRectIndexList(bookStatus.getBook_crop_single());
					Rect rect = new Rect(list.get(0), list.get(1), list.get(2), list.get(3)); 
					for (int i = 1; i <= doc.getPageCount(); i=i+2) {
						Page page = doc.getPage(i);
						page.setCropBox(rect);
					}
				}
				List<Double> list = StrUtils.getRectIndexList(bookStatus.getBook_crop_double());
				Rect rect = new Rect(list.get(0), list.get(1), list.get(2), list.get(3));
				for (int i = 2; i <= doc.getPageCount(); i=i+2) {
					Page page = doc.getPage(i);
					page.setCropBox(rect);
				}
				pdfViewCtrl.updatePageLayout();
			}
			// SINGLE: every page first gets the double crop when one is stored, then odd pages are
			// overwritten with the single crop. With 4 pages, pages 1 and 3 end with the single
			// crop and pages 2 and 4 with the double crop.
			if (bookStatus.getBook_crop_type() == BOOK_CROP_SINGLE) {
				if (!StrUtils.isStringEmpty(bookStatus.getBook_crop_double())) {
					List<Double> list = StrUtils.getRectIndexList(bookStatus.getBook_crop_double());
					Rect rect = new Rect(list.get(0), list.get(1), list.get(2), list.get(3));
					for (int i = 1; i <= doc.getPageCount(); i++) {
						Page page = doc.getPage(i);
						page.setCropBox(rect);
					}
				}
				List<Double> list = StrUtils.getRectIndexList(bookStatus.getBook_crop_single());
				Rect rect = new Rect(list.get(0), list.get(1), list.get(2), list.get(3));
				for (int i = 1; i <= doc.getPageCount(); i=i+2) {
					Page page = doc.getPage(i);
					page.setCropBox(rect);
				}
				pdfViewCtrl.updatePageLayout();
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flattens each page's media box into four values (x1, y1, x2, y2), so page n occupies indices
	 * 4n-4 to 4n-1; for example, page 3 is at 8 to 11. A PDFNet error stops the loop and leaves
	 * fewer entries.
	 */
	private void getAllPageSize() {
		allPageSizeList = new ArrayList<Double>();
		try {
			for (int i = 1; i <= doc.getPageCount(); i++) {
				Page page = doc.getPage(i);
				Rect rect = page.getMediaBox();
				allPageSizeList.add(rect.getX1());
				allPageSizeList.add(rect.getY1());
				allPageSizeList.add(rect.getX2());
				allPageSizeList.add(rect.getY2());
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Slides the contents panel in from the left over 600 ms while pushing the reading layout
	 * right by the same width. Pads use two thirds of the screen width plus a shadow; phones use
	 * the full width. A call while the panel is already showing does nothing.
	 */
	private void showContentsView() {
		if (!isContentViewShowing) {
			isContentViewShowing = true;
			if (AndroidUtil.isPad(this)) {
				contents_width = screenWidth * 2 / 3;
			} else {
				contents_width = screenWidth;
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contents_width, screenHeight);
			// A negative left margin equal to the width places the panel just off screen before
			// the animation moves it to x 0.
			params.setMargins(-contents_width, 0, 0, 0);
			layout_contents.setLayoutParams(params);
			if (AndroidUtil.isPad(this)) {
				viewShadow.setVisibility(View.VISIBLE);
				imgCloseContents.setVisibility(View.GONE);
			}
			hideObject();
			layout_contents.setBackgroundColor(Color.parseColor(bookStatus.getBook_color()));
			// The adapter is rebuilt on every open with the current page and background colour.
			contentsAdapter = new ContentsAdapter(ReadBookActivity.this, listAllChapter, curPosition, bookStatus.getBook_color());
			contentsListView.setAdapter(contentsAdapter);
			ObjectAnimator animator = ObjectAnimator.ofFloat(layout_contents, "x", -contents_width, 0);
			animator.setDuration(600);
			animator.start();
			ObjectAnimator animator2 = ObjectAnimator.ofFloat(layout_readbook, "x", 0, contents_width);
			animator2.setDuration(600);
			animator2.start();
		}	
	}
	
	/**
	 * Reverses both slides using the width from the last showContentsView, and hides the pad
	 * shadow.
	 */
	public void closeContentsView() {
		isContentViewShowing = false;
		ObjectAnimator animator = ObjectAnimator.ofFloat(layout_contents, "x", 0, -contents_width);
		animator.setDuration(600);
		animator.start();
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(layout_readbook, "x", contents_width, 0);
		animator2.setDuration(600);
		animator2.start();
		if (AndroidUtil.isPad(this)) {
			viewShadow.setVisibility(View.GONE);
		}
	}
	
	private EditText editContentsSearch;
	private RelativeLayout layout_find_search;
	
	/**
	 * The popup is inflated once and reused, and its listeners are attached again on each open.
	 * Pressing Enter with text clears resultList and starts a new SearchTextTask; pressing Enter
	 * with blank text shows a prompt in the status row.
	 */
	private void popSearchWindow() {
		if (AndroidUtil.isPad(this)) {
			// 350 dp wide on pads and the full screen width on phones, with the height wrapping
			// its content.
			windowWidth = UIHelper.dip2px(this, 350);
		} else {
			windowWidth = screenWidth;
		}
		windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (searchWindow == null) {
			View view = getLayoutInflater().inflate(R.layout.window_contents_search, null);
			editContentsSearch = (EditText) view.findViewById(R.id.edit_contents_search);
			searchListview = (MyListView) view.findViewById(R.id.search_listview);
			layout_find_search = (RelativeLayout) view.findViewById(R.id.layout_find_search);
			txtSearchRecord = (TextView) view.findViewById(R.id.txt_search_recond);
			searchLoadBar = (ProgressBar) view.findViewById(R.id.search_load_bar);
			imgRemoveText = (ImageView) view.findViewById(R.id.remove_text);
			searchWindow = new PopupWindow(view, windowWidth, windowHeight);
			searchWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
		}
		searchListview.setListViewHeight(screenHeight / 2);
		// A result tap highlights that hit, shows the previous/next/cancel bar, and closes the
		// popup.
		searchListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				jumpHighlight(position);
				
				layout_select_result.setVisibility(View.VISIBLE);
				searchWindow.dismiss();
				hideObject();
			}
		});
		imgRemoveText.setOnClickListener(this);
		editContentsSearch.addTextChangedListener(watcher);
		editContentsSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter starts a search; returning true consumes the event.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					searchText = editContentsSearch.getText().toString().trim();
					if (StrUtils.isStringEmpty(searchText)) {
						searchLoadBar.setVisibility(View.GONE);
						layout_find_search.setVisibility(View.VISIBLE);
						txtSearchRecord.setText("请输入搜索内容");
					} else {
						resultList.clear();
						txtSearchRecord.setText("正在搜索...");
						AndroidUtil.hideSoftKeyboard(ReadBookActivity.this, editContentsSearch);
						
						// A fresh adapter over the shared resultList, which the task appends to
						// from the UI thread.
						searchResultAdapter = new SearchResultAdapter(ReadBookActivity.this, resultList);
						searchListview.setAdapter(searchResultAdapter);
						searchTextTask = new SearchTextTask();
						searchTextTask.execute();
					}
					return true;
				}
				return false;
			}
		});
		// Focusable so the edit text can take input; outside touches close the popup.
		searchWindow.setOutsideTouchable(true);
		searchWindow.setFocusable(true);
		searchWindow.update();
		
		searchWindow.showAsDropDown(imgSearch);
		AndroidUtil.showSoftInput(ReadBookActivity.this, editContentsSearch);
	}
	
	/**
	 * Hides the result bar, empties the search box, clears the highlight, and resets index so the
	 * next step starts from the first hit.
	 */
	private void highLightCancel() {
		layout_select_result.setVisibility(View.GONE);
		editContentsSearch.setText("");
		pdfViewCtrl.clearHighlightSelection();
		index = -1;
	}
	
	/**
	 * Steps back one hit; at index 0 a toast is shown and index stays unchanged.
	 */
	private void highLightPre() {
		if (index-1 >= 0) {
			jumpHighlight(--index);
		} else {
			AndroidUtil.showToastInCenter(ReadBookActivity.this, "当前是第一条记录");
		}
	}
	
	/**
	 * Steps forward one hit; at the last hit a toast is shown and index stays unchanged.
	 */
	private void highLightNext() {
		if (index+1 < resultList.size()) {
			jumpHighlight(++index);
		} else {
			AndroidUtil.showToastInCenter(ReadBookActivity.this, "当前是最后一条记录");
		}
	}
	
	/**
	 * When the hit is on the current page, its Highlights become a selection that is turned into a
	 * highlight at once. Otherwise the control jumps to that page and leaves the selection, and
	 * onPageChange turns it into a highlight once that page is current.
	 */
	private void jumpHighlight(int position) {
		int page = (Integer) resultList.get(position).get("resultnum");
		pdfViewCtrl.clearHighlightSelection();
		if (pdfViewCtrl.getCurrentPage() == page) {
			pdfViewCtrl.clearSelection();
			pdfViewCtrl.selectWithHighlights((Highlights)resultList.get(position).get("highlights"));
			pdfViewCtrl.highlightWithSelection(pdfViewCtrl.getSelection(curPosition));
			pdfViewCtrl.clearSelection();
		} else {
			pdfViewCtrl.setCurrentPage(page);
			pdfViewCtrl.clearSelection();
			pdfViewCtrl.selectWithHighlights((Highlights)resultList.get(position).get("highlights"));
		}
		index = position;
	}
	
	private int windowWidth;
	private int windowHeight;
	
	/**
	 * Pad version of the option panel: a popup that is inflated once, rebuilt after a
	 * configuration change, and shown at the bottom centre of the main layout, offset by 40 dp and
	 * 55 dp.
	 */
	private void popOptionWindow() {
		if (isChangeOrientation) {
			optionWindow = null;
			isChangeOrientation = false;
		}
		if (optionWindow == null) {
			windowWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
			windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
			View view = getLayoutInflater().inflate(R.layout.window_option, null);
			layout_txt_lessen = (RelativeLayout) view.findViewById(R.id.layout_txt_lessen);
			layout_txt_largen = (RelativeLayout) view.findViewById(R.id.layout_txt_largen);
			imgLessen = (ImageView) view.findViewById(R.id.img_lessen);
			imgLargen = (ImageView) view.findViewById(R.id.img_largen);
			sbLight = (SeekBar) view.findViewById(R.id.sb_light);
			btnColor1 = (Button) view.findViewById(R.id.btn_color1);
			btnColor2 = (Button) view.findViewById(R.id.btn_color2);
			btnColor3 = (Button) view.findViewById(R.id.btn_color3);
			btnColor4 = (Button) view.findViewById(R.id.btn_color4);
			btnColor5 = (Button) view.findViewById(R.id.btn_color5);
			btnColor6 = (Button) view.findViewById(R.id.btn_color6);
			btnCutWhiteEdge = (ImageView) view.findViewById(R.id.btn_cut_white_edge);
			btnReadStyle = (Button) view.findViewById(R.id.btn_read_style);
			btnShareImg = (ImageView) view.findViewById(R.id.btn_share_img);
			// setScreenLight and changeOption use the views found just above, so they have to run
			// after those lookups.
			setScreenLight();
			changeOption();
			optionWindow = new PopupWindow(view, windowWidth, windowHeight);
			optionWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
		}
		layout_txt_lessen.setOnClickListener(this);
		layout_txt_largen.setOnClickListener(this);
		btnColor1.setOnClickListener(this);
		btnColor2.setOnClickListener(this);
		btnColor3.setOnClickListener(this);
		btnColor4.setOnClickListener(this);
		btnColor5.setOnClickListener(this);
		btnColor6.setOnClickListener(this);
		btnCutWhiteEdge.setOnClickListener(this);
		btnReadStyle.setOnClickListener(this);
		btnShareImg.setOnClickListener(this);
		
		optionWindow.setOutsideTouchable(true);
		optionWindow.setFocusable(true);
		optionWindow.update();
		int moveY = UIHelper.dip2px(this, 55);
		int moveX = UIHelper.dip2px(this, 40);
		optionWindow.showAtLocation((View) findViewById(R.id.layout_readbook_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, moveX, moveY);
	}
	
	/**
	 * Phone version: the option controls are part of the activity layout. This method finds them,
	 * attaches listeners, spaces the colour buttons, and fades the option panel in while hiding
	 * the title and tools.
	 */
	private void showOptionView() {
        layout_txt_lessen = (RelativeLayout) findViewById(R.id.layout_txt_lessen);
        layout_txt_largen = (RelativeLayout) findViewById(R.id.layout_txt_largen);
		imgLessen = (ImageView) findViewById(R.id.img_lessen);
		imgLargen = (ImageView) findViewById(R.id.img_largen);
		sbLight = (SeekBar) findViewById(R.id.sb_light);
		btnColor1 = (Button) findViewById(R.id.btn_color1);
		btnColor2 = (Button) findViewById(R.id.btn_color2);
		btnColor3 = (Button) findViewById(R.id.btn_color3);
		btnColor4 = (Button) findViewById(R.id.btn_color4);
		btnColor5 = (Button) findViewById(R.id.btn_color5);
		btnColor6 = (Button) findViewById(R.id.btn_color6);
		btnCutWhiteEdge = (ImageView) findViewById(R.id.btn_cut_white_edge);
		btnReadStyle = (Button) findViewById(R.id.btn_read_style);
		btnShareImg = (ImageView) findViewById(R.id.btn_share_img);
		layout_txt_lessen.setOnClickListener(this);
		layout_txt_largen.setOnClickListener(this);
		btnColor1.setOnClickListener(this);
		btnColor2.setOnClickListener(this);
		btnColor3.setOnClickListener(this);
		btnColor4.setOnClickListener(this);
		btnColor5.setOnClickListener(this);
		btnColor6.setOnClickListener(this);
		btnCutWhiteEdge.setOnClickListener(this);
		btnReadStyle.setOnClickListener(this);
		btnShareImg.setOnClickListener(this);
		setCircleMargin();
		setScreenLight();
		changeOption();
		
		layout_option.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
		layout_option.setVisibility(View.VISIBLE);
		if (layout_title.getVisibility() == View.VISIBLE) {
			layout_title.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
			layout_title.setVisibility(View.GONE);
		}
		if (layout_tools.getVisibility() == View.VISIBLE) {
			layout_tools.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
			layout_tools.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Gives colour buttons 2 to 6 a 34 dp square size and a left margin of (width − 244 dp) / 5.
	 * The width used is screenHeight in landscape and screenWidth in portrait. For example, 1080
	 * px with 244 dp converted to 732 px gives (1080 − 732) / 5 = 69 px. The null checks cover a
	 * pad where the popup has not been built yet.
	 */
	private void setCircleMargin() {
		int marginWidth = -1;
		int currentOrientation = getResources().getConfiguration().orientation;  
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) { 
			marginWidth = (screenHeight-UIHelper.dip2px(this, 244))/5;
		} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) { 
			marginWidth = (screenWidth-UIHelper.dip2px(this, 244))/5;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UIHelper.dip2px(this, 34), UIHelper.dip2px(this, 34));
		params.setMargins(marginWidth, 0, 0, 0);
		if (btnColor2 != null) {
			btnColor2.setLayoutParams(params);
		}
		if (btnColor3 != null) {
			btnColor3.setLayoutParams(params);
		}
		if (btnColor4 != null) {
			btnColor4.setLayoutParams(params);
		}
		if (btnColor5 != null) {
			btnColor5.setLayoutParams(params);
		}
		if (btnColor6 != null) {
			btnColor6.setLayoutParams(params);
		}
	}

	/**
	 * Sets the style toggle label and the press effects for the current style. In style 1, crop
	 * and share get cancelPressEffect and both size controls get applyPressEffect. In style 2 this
	 * is reversed, except that a size control at its limit (pads 18 to 32, phones 10 to 24) keeps
	 * applyPressEffect.
	 */
	private void changeOption() {
		if (bookStatus.getBook_style() == 1) {
			btnReadStyle.setText("流    式");
			AndroidUtil.cancelPressEffect4ImageView(btnCutWhiteEdge);
			AndroidUtil.cancelPressEffect4ImageView(btnShareImg);
			AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLessen, layout_txt_lessen);
			AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLargen, layout_txt_largen);
		} else {
			btnReadStyle.setText("版    式");
			AndroidUtil.applyPressEffect4ImageView(Color.parseColor("#6C6C6C"), btnCutWhiteEdge);
			AndroidUtil.applyPressEffect4ImageView(Color.parseColor("#6C6C6C"), btnShareImg);
			if (AndroidUtil.isPad(this)) {
				if (txtSize != 32) {
					AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLargen, layout_txt_largen);
				} else {
					AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLargen, layout_txt_largen);
				}
				if (txtSize != 18) {
					AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLessen, layout_txt_lessen);
				} else {
					AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLessen, layout_txt_lessen);
				}
			} else {
				if (txtSize != 24) {
					AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLargen, layout_txt_largen);
				} else {
					AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLargen, layout_txt_largen);
				}
				if (txtSize != 10) {
					AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLessen, layout_txt_lessen);
				} else {
					AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLessen, layout_txt_lessen);
				}
			}
		}
	}
	
	/**
	 * Only the pad popup is dismissed here; on phones hideObject hides the option panel.
	 */
	private void closeOption() {
		if (AndroidUtil.isPad(this)) {
			optionWindow.dismiss();
		}
	}
	
	/**
	 * Only drags by the user change the window's screenBrightness, as progress / 255; for example,
	 * 128 gives about 0.50. lightProgress follows every change so that the next set-up starts
	 * where the bar was left.
	 */
	private void setScreenLight() {
		sbLight.setMax(MAX_BRIGHTNESS);
		if (isFirst) {
			int mBrightnessProgress = AndroidUtil.getScreenBrightness(this);
			sbLight.setProgress(mBrightnessProgress);
			isFirst = false;
		} else {
			sbLight.setProgress(lightProgress);
		}
		sbLight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
	                lp.screenBrightness = (float) (progress / 255.0);
	                getWindow().setAttributes(lp);
				}
				lightProgress = seekBar.getProgress();
			}
		});
	}
	
	/**
	 * Exports the current page as an image and opens CutAndShareActivity to choose a crop; the
	 * result returns to onActivityResult with request code REQUEST_CODE. Only the fixed-layout style
	 * (book_style 1) does anything here.
	 */
	private void cutWhiteEdge() {
		if (bookStatus.getBook_style() == 2) {
			
		} else {
			isShare = false;
			closeOption();
			currentPage = curPosition;
			// Presentation mode 1 is switched to mode 2 for the export and flagged in isSingleMode
			// so that onActivityResult switches it back. Otherwise the control steps one page away
			// and back, going forward first when on page 1.
			if (pdfViewCtrl.getPagePresentationMode() == 1) {
				pdfViewCtrl.setPagePresentationMode(2);
				isSingleMode = true;
			} else {
				if (currentPage == 1) {
					pdfViewCtrl.gotoNextPage();
					pdfViewCtrl.gotoPreviousPage();
				} else {
					pdfViewCtrl.gotoPreviousPage();
					pdfViewCtrl.gotoNextPage();
				}
			}
			try {
				pdfDraw = new PDFDraw();
				page = doc.getPage(currentPage);
				try {
					// Puts back the page's full media box from allPageSizeList (page n at 4n-4 to
					// 4n-1), so the exported image shows the uncropped page.
					Rect pageRect = new Rect(allPageSizeList.get(currentPage*4-4),allPageSizeList.get(currentPage*4-3),allPageSizeList.get(currentPage*4-2),allPageSizeList.get(currentPage*4-1));
					page.setCropBox(pageRect);
				} catch (PDFNetException e) {
					e.printStackTrace();
				}
				pdfViewCtrl.updatePageLayout();
				originalwidth = page.getPageWidth();
				originalheight = page.getPageHeight();
				viewwidth = screenWidth;
				viewheight = screenHeight-UIHelper.dip2px(this, 50);
				double dwidth,dheight;
				double wp,hp;
				// Fits the page into the screen less 50 dp while keeping its aspect ratio; the
				// larger ratio decides which side fills the view. For example, a 600x800 page in a
				// 1080x1770 view gives wp 0.556 and hp 0.452, so the image is 1080 wide and
				// 1080*800/600 = 1440 high.
				wp = originalwidth / viewwidth;
				hp = originalheight / viewheight;
				if (wp > hp) {
					dwidth = viewwidth;
					dheight = (viewwidth * originalheight) / originalwidth;
				} else {
					dwidth = (viewheight * originalwidth) / originalheight;
					dheight = viewheight;
				}
				// floor(0.5 + x) rounds halves up; for example, 1439.5 becomes 1440.
				int imgWidth = (int) Math.floor(0.5+dwidth);
				int imgHeight = (int) Math.floor(0.5+dheight);
				pdfDraw.setImageSize(imgWidth, imgHeight, false);
				showLoadDialog();
				LoadImgTask loadImgTask = new LoadImgTask();
				loadImgTask.execute();
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same export as cutWhiteEdge, except that isShare is true and the page's crop box is left as
	 * it is.
	 */
	private void shareImg() {
		if (bookStatus.getBook_style() == 2) {
			
		} else {
			isShare = true;
			closeOption();
			currentPage = curPosition;
			if (pdfViewCtrl.getPagePresentationMode() == 1) {
				pdfViewCtrl.setPagePresentationMode(2);
				isSingleMode = true;
			} else {
				if (currentPage == 1) {
					pdfViewCtrl.gotoNextPage();
					pdfViewCtrl.gotoPreviousPage();
				} else {
					pdfViewCtrl.gotoPreviousPage();
					pdfViewCtrl.gotoNextPage();
				}
			}
			try {
				pdfDraw = new PDFDraw();
				page = doc.getPage(curPosition);
				originalwidth = page.getPageWidth();
				originalheight = page.getPageHeight();
				viewwidth = screenWidth;
				viewheight = screenHeight-UIHelper.dip2px(this, 50);
				double dwidth,dheight;
				double wp,hp;
				wp = originalwidth / viewwidth;
				hp = originalheight / viewheight;
				if (wp > hp) {				
					dwidth = viewwidth;
					dheight = (viewwidth * originalheight) / originalwidth;
				} else {				
					dwidth = (viewheight * originalwidth) / originalheight;
					dheight = viewheight;
				}
				int imgWidth = (int) Math.floor(0.5+dwidth);
				int imgHeight = (int) Math.floor(0.5+dheight);
				pdfDraw.setImageSize(imgWidth, imgHeight, false);
				showLoadDialog();
				LoadImgTask loadImgTask = new LoadImgTask();
				loadImgTask.execute();
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the prepared page to <storage>/indaa/Tmp/png/<page number> as PNG8, creating the
	 * folder if needed. It then closes the loading dialog and starts CutAndShareActivity with the
	 * book name and page number. An export error is only logged, and the activity still starts.
	 */
	class LoadImgTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			String pngCacheDir = SDCard.getInstance(ReadBookActivity.this).path() + "/indaa/Tmp/png/";
			File pngDir = new File(pngCacheDir);
			if (!pngDir.exists()) {
				pngDir.mkdirs();
			}
			String fileName = pngCacheDir + currentPage;
			try {
				pdfDraw.export(page, fileName, "PNG8");
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (loadDialog != null) {
				loadDialog.dismiss();
			}
			Intent intent = new Intent(ReadBookActivity.this, CutAndShareActivity.class);
			intent.putExtra("bookName", book.getBook_name());
			intent.putExtra("currentPage", currentPage);
			startActivityForResult(intent, Config.REQUEST_CODE);
		}
	}
	
	/**
	 * Cannot be closed by touching outside; LoadImgTask.onPostExecute dismisses it.
	 */
	private void showLoadDialog() {
		loadDialog = new Dialog(this, R.style.Dialog);
		loadDialog.setContentView(R.layout.dialog_load_image);
		loadDialog.setCanceledOnTouchOutside(false);
		loadDialog.show();
	}
	
	/**
	 * Result codes from CutAndShareActivity: RESULT_CODE_FOR_SURE applies a new crop,
	 * RESULT_CODE_FOR_REVIEW removes all crops, RESULT_CODE_FOR_EXIT_CUT puts the saved crop back on
	 * the exported page, and RESULT_CODE_FOR_EXIT_SHARE only restores the presentation mode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Config.REQUEST_CODE && resultCode == Config.RESULT_CODE_FOR_SURE) {
			// The crop corners arrive as screen coordinates, each defaulting to 0 when missing;
			// isallpage defaults to true.
			float startX = data.getFloatExtra("actualCropX1", 0);
			float startY = data.getFloatExtra("actualCropY1", 0);
			float endX = data.getFloatExtra("actualCropX2", 0);
			float endY = data.getFloatExtra("actualCropY2", 0);
			Log.e("startX--->>", startX+"");
			Log.e("startY--->>", startY+"");
			Log.e("endX--->>", endX+"");
			Log.e("endY--->>", endY+"");
			boolean isAllPage = data.getBooleanExtra("isallpage", true);
			// Screen y grows downward while PDF page y grows upward. So (startX, endY) maps to the
			// lower-left page corner and (endX, startY) maps to the upper-right corner.
			double[] point = pdfViewCtrl.convScreenPtToPagePt(startX, endY, pdfViewCtrl.getCurrentPage());
			double[] point2 = pdfViewCtrl.convScreenPtToPagePt(endX, startY, pdfViewCtrl.getCurrentPage());
			try {
				Rect rect = new Rect(point[0],point[1],point2[0],point2[1]);
				// initBookStatus later rebuilds the Rect from the first four values that
				// StrUtils.getRectIndexList parses from this string.
				cutIndexString = StrUtils.getIndexString(point, point2, startX, startY, endX, endY);
				if (isAllPage) {
					for (int i = 1; i <= doc.getPageCount(); i++) {
						Page page = doc.getPage(i);
						page.setCropBox(rect);
						bookStatus.setBook_crop_type(BOOK_CROP_ALL);
						bookStatus.setBook_crop_all(cutIndexString);
					}
				} else {
					// A partial crop changes only pages with the same parity as the exported page;
					// for example, page 5 crops pages 1, 3, 5 and so on.
					// CutAndShareActivity.isDouble decides whether the crop is stored as DOUBLE or
					// SINGLE.
					for (int i = 1; i <= doc.getPageCount(); i++) {
						if (i%2 == currentPage%2) {
							Page page = doc.getPage(i);
							page.setCropBox(rect);
							if (CutAndShareActivity.isDouble) {
								bookStatus.setBook_crop_type(BOOK_CROP_DOUBLE);
								bookStatus.setBook_crop_double(cutIndexString);
							} else {
								bookStatus.setBook_crop_type(BOOK_CROP_SINGLE);
								bookStatus.setBook_crop_single(cutIndexString);
							}
						}
					}
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
			pdfViewCtrl.setPageViewMode(1);
			pdfViewCtrl.updatePageLayout();
			// Returns to mode 1 if the export switched away from it; otherwise sets mode 1 and
			// then mode 2, ending in mode 2.
			if (isSingleMode) {
				pdfViewCtrl.setPagePresentationMode(1);
				isSingleMode = false;
			} else {
				pdfViewCtrl.setPagePresentationMode(1);
				pdfViewCtrl.setPagePresentationMode(2);
			}
			hideObject();
		} else if (requestCode == Config.REQUEST_CODE && resultCode == Config.RESULT_CODE_FOR_REVIEW) {
			bookStatus.setBook_crop_type(BOOK_CROP_NO);
			bookStatus.setBook_crop_all("");
			bookStatus.setBook_crop_double("");
			bookStatus.setBook_crop_single("");
			CutAndShareActivity.isCrop = false;
			try {
				for (int i = 1; i <= doc.getPageCount(); i++) {
					// j = 4i-1 is the last of page i's four entries, so j-3 to j are x1, y1, x2,
					// y2; for example, page 2 uses indices 4 to 7.
					int j = i*4-1;
					Rect pageRect = new Rect(allPageSizeList.get(j-3),allPageSizeList.get(j-2),allPageSizeList.get(j-1),allPageSizeList.get(j));
					Page page = doc.getPage(i);
					page.setCropBox(pageRect);
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
			pdfViewCtrl.updatePageLayout();
			if (isSingleMode) {
				pdfViewCtrl.setPagePresentationMode(1);
				isSingleMode = false;
			} else {
				pdfViewCtrl.setPagePresentationMode(1);
				pdfViewCtrl.setPagePresentationMode(2);
			}
			hideObject();
		} else if (requestCode == Config.REQUEST_CODE && resultCode == Config.RESULT_CODE_FOR_EXIT_CUT) {
			CutAndShareActivity.isCrop = false;
			try {
				if (bookStatus.getBook_crop_type() == BOOK_CROP_ALL) {
					List<Double> list = StrUtils.getRectIndexList(bookStatus.getBook_crop_all());
					Rect reviewRect = new Rect(list.get(0), list.get(1), list.get(2), list.get(3));
					// Only the exported page gets its saved crop back, since cutWhiteEdge reset
					// only that page.
					page.setCropBox(reviewRect);
					pdfViewCtrl.updatePageLayout();
				} else {
					if (CutAndShareActivity.isDouble && !StrUtils.isStringEmpty(bookStatus.getBook_crop_double())) {
						List<Double> list = StrUtils.getRectIndexList(bookStatus.getBook_crop_double());
						Rect reviewRect = new Rect(list.get(0), list.get(1), list.get(2), list.get(3));
						page.setCropBox(reviewRect);
						pdfViewCtrl.updatePageLayout();
					} else if (!CutAndShareActivity.isDouble && !StrUtils.isStringEmpty(bookStatus.getBook_crop_single())) {
						List<Double> list = StrUtils.getRectIndexList(bookStatus.getBook_crop_single());
						Rect reviewRect = new Rect(list.get(0), list.get(1), list.get(2), list.get(3));
						page.setCropBox(reviewRect);
						pdfViewCtrl.updatePageLayout();
					}
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
			if (isSingleMode) {
				pdfViewCtrl.setPagePresentationMode(1);
				isSingleMode = false;
			} else {
				pdfViewCtrl.setPagePresentationMode(1);
				pdfViewCtrl.setPagePresentationMode(2);
			}
		} else if (requestCode == Config.REQUEST_CODE && resultCode == Config.RESULT_CODE_FOR_EXIT_SHARE) {
			// Sharing changed no crops, so only the presentation mode is put back.
			if (isSingleMode) {
				pdfViewCtrl.setPagePresentationMode(1);
				isSingleMode = false;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Toggles between the PDF control (style 1) and the text ViewPager (style 2), updating the
	 * option controls, the mode button drawable and the stored style. Entering the text style with
	 * an empty map flags a new adapter; otherwise the map is cleared and reloaded into the
	 * existing adapter. Returning to the PDF style opens the page reached in the text view.
	 */
	private void changeReadStyle() {
		closeOption();
		hideObject();
		if (pdfViewCtrl.getVisibility() == View.VISIBLE) {
			pdfViewCtrl.setVisibility(View.GONE);
			imgSearch.setVisibility(View.GONE);
			AndroidUtil.applyPressEffect4ImageView(Color.parseColor("#6C6C6C"), btnCutWhiteEdge);
			AndroidUtil.applyPressEffect4ImageView(Color.parseColor("#6C6C6C"), btnShareImg);
			if (AndroidUtil.isPad(this)) {
				if (txtSize != 32) {
					AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLargen, layout_txt_largen);
				}
				if (txtSize != 18) {
					AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLessen, layout_txt_lessen);
				}
			} else {
				if (txtSize != 24) {
					AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLargen, layout_txt_largen);
				} 
				if (txtSize != 10) {
					AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLessen, layout_txt_lessen);
				}
			}
			applyButton();
			viewPager.setBackgroundColor(Color.parseColor(bookStatus.getBook_color()));
			btnReadStyle.setText("版    式"); 
			bookStatus.setBook_style(2);
			if (bookContentMap.size() == 0) {
				isFirstGetPageContent = true;
				getBookContent();
			}else {
				bookContentMap.clear();
				getBookContent();
			}
		} else {
			pdfViewCtrl.setVisibility(View.VISIBLE);
			imgSearch.setVisibility(View.VISIBLE);
			AndroidUtil.cancelPressEffect4ImageView(btnCutWhiteEdge);
			AndroidUtil.cancelPressEffect4ImageView(btnShareImg);
			AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLessen, layout_txt_lessen);
			AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLargen, layout_txt_largen);
			cancelButton();
			btnReadStyle.setText("流    式");
			bookStatus.setBook_style(1);
			pdfViewCtrl.setCurrentPage(curPosition);
		}
	}

	/**
	 * Saves the last page and read time, writes the status, cancels a running search, fires
	 * "ReadGoBack" with the book id through getKvo(), then leaves the screen.
	 */
	private void finishMe() {
		saveRemoteReadInfo();
		insertBookStatusToDB();
		if (isTaskRun) {
			searchTextTask.cancel(true);
		}
		BaseApplication.getInstance().getKvo().fire("ReadGoBack", book.getBook_id());
		backtoActivity();
	}
	
	private void saveRemoteReadInfo() {
		book.setLast_page_number(curPosition);
		// The local time is formatted as yyyyMMddHHmmss and parsed into a long, so later reads
		// compare as larger numbers.
		book.setLast_read_time(Long.parseLong(DateTime.formatDateTime("yyyyMMddHHmmss", new Date())));
		dbManager.updateBookReadInfo(book);
	}
	
	/**
	 * The text size goes into the pad or phone field to match the way initBookStatus chose it. The
	 * row is updated when one exists for this book and inserted otherwise.
	 */
	private void insertBookStatusToDB() {
		if (AndroidUtil.isPad(this)) {
			bookStatus.setPad_text_size(txtSize);
		} else {
			bookStatus.setPhone_text_size(txtSize);
		}
		if (dbManager.bookIsExistsFromBookStatus((int) book.getBook_id())) {
			dbManager.updateBookStatus(bookStatus);
		} else {
			dbManager.insertBookStatus(bookStatus);
		}
	}
	
	/**
	 * Back closes the contents panel first, then the search result bar, and otherwise leaves the
	 * reader. Other keys and repeats of a held Back return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			isret = true;
			if (isContentViewShowing) {
				closeContentsView();
			} else if (layout_select_result.getVisibility() == View.VISIBLE) {
				highLightCancel();
			} else {
				finishMe();
			}
		}
		return isret;
	}
	
	/**
	 * Fades out whichever bars are visible and marks the bars as hidden.
	 */
	public void hideObject() {
		if (layout_seekbar.getVisibility() == View.VISIBLE) {
			layout_seekbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
			layout_seekbar.setVisibility(View.GONE);
		}
		if (layout_option.getVisibility() == View.VISIBLE) {
			layout_option.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
			layout_option.setVisibility(View.GONE);
		}
		if (layout_title.getVisibility() == View.VISIBLE) {
			layout_title.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
			layout_title.setVisibility(View.GONE);
		}
		if (layout_tools.getVisibility() == View.VISIBLE) {
			layout_tools.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
			layout_tools.setVisibility(View.GONE);
		}
		if (layout_locationinfo.getVisibility() == View.VISIBLE) {
			layout_locationinfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
			layout_locationinfo.setVisibility(View.GONE);
		}
		showToolsBar = true;
	}
	
	/**
	 * Shows only the title and tools; the seek bar and option panel open from their own buttons.
	 */
	public void showObject() {
		layout_tools.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
		layout_title.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
		layout_title.setVisibility(View.VISIBLE);
		layout_tools.setVisibility(View.VISIBLE);
		showToolsBar = false;
	}
	
	@Override
	public void onSingleTapUp(MotionEvent event) {
		// A tap on a valid annotation is left to it. Otherwise the tap closes an open contents
		// panel, or toggles the bars unless the search result bar is showing.
		Annot annot = pdfViewCtrl.getAnnotationAt((int)event.getRawX(), (int)event.getRawY());
		try {
			if (annot.isValid()) {
				return;
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		if (!isContentViewShowing) {
			if (layout_select_result.getVisibility() == View.GONE) {
				if (showToolsBar) {
					showObject();
				} else {
					hideObject();
				}
			}
		} else {
			closeContentsView();
		}
	}
	
	@Override
	public void onPageChange(int oldPage, int curPage, int pageCount) {
		// The first change after setDoc is sent to the saved page: rendering is cancelled, and
		// setCurrentPage causes another change, which then updates the UI. A saved page of 1 skips
		// the redirect.
		if (isFirstRead) {
			isFirstRead = false;
			if (curPosition != 1) {
				pdfViewCtrl.cancelRendering();
				pdfViewCtrl.setCurrentPage(curPosition);
				return;
			}
		}
		curPosition = curPage;
		tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
		sbReadLocation.setProgress(curPosition);
		// Turns a pending selection from jumpHighlight on the new page into a highlight.
		if (pdfViewCtrl.hasSelectionOnPage(curPosition)) {
			pdfViewCtrl.highlightWithSelection(pdfViewCtrl.getSelection(curPosition));
			pdfViewCtrl.clearSelection();
		}
	}
	
	/**
	 * Binary search for the chapter index of a page: the last chapter starting on or before it (0
	 * when the page comes before every chapter). listAllChapter must be sorted by ascending page_no.
	 * An empty list returns 0 without entering the loop.
	 */
	public int getChapterByPage(int page) {
		int low = 0;
		int total = listAllChapter.size();
		int hight = total-1;
		// Chapters at pages 1, 10 and 25 with page 12: mid 1 (10 < 12) sets low to 1, then mid 2
		// (25 > 12) sets hight to 1, and the method returns 1.
		while ( low < hight ) {
			// "+" binds tighter than ">>>", so this is (low + hight + 1) >>> 1, the upper midpoint, so
			// low = mid always moves; the unsigned shift keeps it non-negative even on overflow.
			int mid = low + hight + 1 >>> 1;
			int midVal = listAllChapter.get(mid).getPage_no();
			if (midVal > page) {
				hight = mid-1;
			} else if (midVal < page) {
				low = mid;
			} else {
				low = mid;
				break;
			}
		}
		return low;
	}

	/**
	 * Works only in the PDF style and in portrait. Mode 1 switches presentation mode 1 to 2 and
	 * shows btnPage; mode 2 does the reverse. The requested mode is stored even if the control was
	 * already in it.
	 */
	private void changeReadMode(int mode) {
		if (bookStatus.getBook_style() == 2) {
			return;
		}
		// In landscape, updateViewMode holds presentation mode 2, and nothing changes here.
		int currentOrientation = getResources().getConfiguration().orientation;  
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) { 
			return;
		}
		hideObject();
		if (mode == 1) {
			if (pdfViewCtrl.getPagePresentationMode() == 1) {
				pdfViewCtrl.setPagePresentationMode(2);
				btnPage.setVisibility(View.VISIBLE);
				btnScroll.setVisibility(View.GONE);
			}
		} else if (mode == 2) {
			if (pdfViewCtrl.getPagePresentationMode() == 2) {
				pdfViewCtrl.setPagePresentationMode(1);
				btnPage.setVisibility(View.GONE);
				btnScroll.setVisibility(View.VISIBLE);
			}
		}
		bookStatus.setBook_mode(mode);
	}
	
	/**
	 * Gives whichever mode button is visible its stop_ drawable; cancelButton below puts back the
	 * plain one.
	 */
	private void applyButton() {
		if (btnScroll.getVisibility() == View.VISIBLE) {
			AndroidUtil.applyPressEffect4Button(this, btnScroll, R.drawable.stop_img_scroll);
		} else if (btnPage.getVisibility() == View.VISIBLE) {
			AndroidUtil.applyPressEffect4Button(this, btnPage, R.drawable.stop_img_page);
		}
	}

	private void cancelButton() {
		if (btnScroll.getVisibility() == View.VISIBLE) {
			AndroidUtil.cancelPressEffect4Button(this, btnScroll, R.drawable.img_scroll);
		} else if (btnPage.getVisibility() == View.VISIBLE) {
			AndroidUtil.cancelPressEffect4Button(this, btnPage, R.drawable.img_page);
		}
	}

	@Override
	public void onClick(View v) {
		// The option panel ids are the same in the pad popup and the phone layout, so one case
		// serves both.
		switch (v.getId()) {
		case R.id.img_close_contents:
			closeContentsView();
			break;
		case R.id.btn_go_bookself:
			finishMe();
			break;
		case R.id.img_search:
			popSearchWindow();
			break;
		case R.id.imgbtn_cancel:
			highLightCancel();
			break;
		case R.id.imgbtn_pre:
			highLightPre();
			break;
		case R.id.imgbtn_next:
			highLightNext();
			break;
		case R.id.btn_option:
			if (AndroidUtil.isPad(this)) {
				popOptionWindow();
			} else {
				showOptionView();
			}
			break;
		case R.id.btn_page:
			changeReadMode(2);
			break;
		case R.id.btn_scroll:
			changeReadMode(1);
			break;
		case R.id.btn_progress:
			layout_seekbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
			layout_seekbar.setVisibility(View.VISIBLE);
			if (layout_title.getVisibility() == View.VISIBLE) {
				layout_title.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
				layout_title.setVisibility(View.GONE);
			}
			if (layout_tools.getVisibility() == View.VISIBLE) {
				layout_tools.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
				layout_tools.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_contents:
			showContentsView();
			break;
		case R.id.btn_pre_chapter:{
			// Linear scan for the chapter holding curPosition: index i where page_no(i) <=
			// curPosition < page_no(i+1), the last index if no earlier one matched, or -1 before
			// the first chapter. The jump goes to chapter index-1; for example, chapters at 1, 10
			// and 25 with page 12 give index 1 and a jump to page 1. Index 0 or -1 shows the
			// first-chapter toast.
			int indexPre = -1;
			for (int i = 0;i < listAllChapter.size(); i++) {
				if (i == listAllChapter.size()-1) {
					indexPre = i;
					break;
				} else {
					if (listAllChapter.get(i).getPage_no() <= curPosition && curPosition < listAllChapter.get(i+1).getPage_no()) {
						indexPre = i;
						break;
					} else if (listAllChapter.get(i).getPage_no() > curPosition) {
						indexPre = -1;
						break;
					}
				}
			}
			if (indexPre != 0 && indexPre != -1) {
				curPosition = listAllChapter.get(indexPre-1).getPage_no();
				if (bookStatus.getBook_style() == 1) {
					pdfViewCtrl.setCurrentPage(curPosition);
				}else if (bookStatus.getBook_style() == 2) {
					bookContentMap.clear();
					getBookContent();
				}
				tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
				sbReadLocation.setProgress(curPosition);
			} else {
				AndroidUtil.showToastInCenter(ReadBookActivity.this, "已到达第一章");
			}
			break;
		}
		case R.id.imgbtn_pre_page:
			// Stops at page 1 with a toast and returns before the label update. In the text style,
			// moving the ViewPager also fires onPageSelected.
			curPosition--;
			if (curPosition < 1) {
				curPosition = 1;
				AndroidUtil.showToastInCenter(ReadBookActivity.this, "已到达第一页");
				return;
			}
			if (bookStatus.getBook_style() == 1) {
				pdfViewCtrl.setCurrentPage(curPosition);
			}else if (bookStatus.getBook_style() == 2) {
				viewPager.setCurrentItem(curPosition-1, false);
			}
			tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
			sbReadLocation.setProgress(curPosition);
			break;
		case R.id.btn_next_chapter:{
			// Same search as for the previous chapter: a position before the first chapter gives
			// -1, so the jump goes to the first chapter. An empty list gives -1, which equals
			// size()-1 and shows the last-chapter toast.
			int indexNext = -1;
			for (int i = 0;i < listAllChapter.size(); i++) {
				if (i == listAllChapter.size()-1) {
					indexNext = i;
					break;
				} else {
					if (listAllChapter.get(i).getPage_no() <= curPosition && curPosition < listAllChapter.get(i+1).getPage_no()) {
						indexNext = i;
						break;
					} else if (listAllChapter.get(i).getPage_no() > curPosition) {
						indexNext = -1;
						break;
					}
				}
			}
			if (indexNext == listAllChapter.size()-1) {
				AndroidUtil.showToastInCenter(ReadBookActivity.this, "已到达最后一章");
				return;
			} else {
				curPosition = listAllChapter.get(indexNext+1).getPage_no();
				// In the text style, the cached pages are discarded and reloaded around the new
				// chapter start.
				if (bookStatus.getBook_style() == 1) {
					pdfViewCtrl.setCurrentPage(curPosition);
				}else if (bookStatus.getBook_style() == 2) {
					bookContentMap.clear();
					getBookContent();
				}
				tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
				sbReadLocation.setProgress(curPosition);
			}
			break;
		}
		case R.id.imgbtn_next_page:
			// Stops at the last page with a toast. Otherwise this mirrors the previous-page case.
			curPosition++;
			if (curPosition > bookPageCount) {
				curPosition = bookPageCount;
				AndroidUtil.showToastInCenter(ReadBookActivity.this, "已到达最后一页");
				return;
			}
			if (bookStatus.getBook_style() == 1) {
				pdfViewCtrl.setCurrentPage(curPosition);
			}else if (bookStatus.getBook_style() == 2) {
				viewPager.setCurrentItem(curPosition-1, false);
			}
			tvPageInfo.setText(curPosition+" / "+sbReadLocation.getMax());
			sbReadLocation.setProgress(curPosition);
			break;
		case R.id.layout_txt_lessen:
		    // Size changes only apply in the text style, one step per click, and each step reloads
		    // the ViewPager text. Pads go down to 18 and phones to 10. Reaching the floor sets
		    // applyPressEffect on the smaller control, and leaving the ceiling (32 to 31, or 24 to
		    // 23) cancels it on the larger one.
		    if (bookStatus.getBook_style() == 1) {
	            return;
	        }
		    if (AndroidUtil.isPad(this)) {
		        if (txtSize != 18) {
		            txtSize--;
		            bookStatus.setPad_text_size(txtSize);
		            if (txtSize == 18) {
		                AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLessen, layout_txt_lessen);
		                viewpageAdapter.reloadTextSize(txtSize);
		            } else if (txtSize > 18 && txtSize == 31) {
		                AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLargen, layout_txt_largen);
		                viewpageAdapter.reloadTextSize(txtSize);
		            } else if (txtSize > 18 && txtSize != 31) {
                        viewpageAdapter.reloadTextSize(txtSize);
		            }
		        }
		    } else {
		        if (txtSize != 10) {
                    txtSize--;
                    bookStatus.setPhone_text_size(txtSize);
                    if (txtSize == 10) {
                        AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLessen, layout_txt_lessen);
                        viewpageAdapter.reloadTextSize(txtSize);
                    } else if (txtSize > 10 && txtSize == 23) {
                        AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLargen, layout_txt_largen);
                        viewpageAdapter.reloadTextSize(txtSize);
                    } else if (txtSize > 10 && txtSize != 23) {
                        viewpageAdapter.reloadTextSize(txtSize);
                    }
                }
		    }
			break;
            case R.id.layout_txt_largen:
		        // Mirror of the smaller-size case: the ceiling is 32 on pads and 24 on phones, and
		        // leaving the floor (18 to 19, or 10 to 11) cancels the effect on the smaller
		        // control.
		        if (bookStatus.getBook_style() == 1) {
                    return;
                }
		        if (AndroidUtil.isPad(this)) {
		            if (txtSize != 32) {
		                txtSize++;
		                bookStatus.setPad_text_size(txtSize);
		                if (txtSize == 32) {
		                    AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLargen, layout_txt_largen);
		                    viewpageAdapter.reloadTextSize(txtSize);
		                } else if (txtSize < 32 && txtSize == 19) {
		                    AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLessen, layout_txt_lessen);
		                    viewpageAdapter.reloadTextSize(txtSize);
		                } else if (txtSize < 32 && txtSize != 19) {
                            viewpageAdapter.reloadTextSize(txtSize);
		                }
		            }
		        } else {
		            if (txtSize != 24) {
                        txtSize++;
                        bookStatus.setPhone_text_size(txtSize);
                        if (txtSize == 24) {
                            AndroidUtil.applyPressEffect4ImageViewOfChangeTxtSize(Color.parseColor("#6C6C6C"), imgLargen, layout_txt_largen);
                            viewpageAdapter.reloadTextSize(txtSize);
                        } else if (txtSize < 24 && txtSize == 11) {
                            AndroidUtil.cancelPressEffect4ImageViewOfChangeTxtSize(imgLessen, layout_txt_lessen);
                            viewpageAdapter.reloadTextSize(txtSize);
                        } else if (txtSize < 24 && txtSize != 11) {
                            viewpageAdapter.reloadTextSize(txtSize);
                        }
                    }
		        }
			break;
		case R.id.btn_color1:
			// Each colour sets the control's page colour from a resource and stores the matching
			// hex string. initBookStatus, the contents panel and changeReadStyle parse that string
			// with Color.parseColor. In the text style the ViewPager background changes at once.
			changeColor(R.color.book_bg_color1);
			bookStatus.setBook_color("#FFFFFF");
			if (bookStatus.getBook_style() == 2) {
				viewPager.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			break;
		case R.id.btn_color2:
			changeColor(R.color.book_bg_color2);
			bookStatus.setBook_color("#DCD2BE");
			if (bookStatus.getBook_style() == 2) {
				viewPager.setBackgroundColor(Color.parseColor("#DCD2BE"));
			}
			break;
		case R.id.btn_color3:
			changeColor(R.color.book_bg_color3);
			bookStatus.setBook_color("#6A7E7F");
			if (bookStatus.getBook_style() == 2) {
				viewPager.setBackgroundColor(Color.parseColor("#6A7E7F"));
			}
			break;
		case R.id.btn_color4:
			changeColor(R.color.book_bg_color4);
			bookStatus.setBook_color("#D1A4FF");
			if (bookStatus.getBook_style() == 2) {
				viewPager.setBackgroundColor(Color.parseColor("#D1A4FF"));
			}
			break;
		case R.id.btn_color5:
			changeColor(R.color.book_bg_color5);
			bookStatus.setBook_color("#BAD5DC");
			if (bookStatus.getBook_style() == 2) {
				viewPager.setBackgroundColor(Color.parseColor("#BAD5DC"));
			}
			break;
		case R.id.btn_color6:
			changeColor(R.color.book_bg_color6);
			bookStatus.setBook_color("#55AAFF");
			if (bookStatus.getBook_style() == 2) {
				viewPager.setBackgroundColor(Color.parseColor("#55AAFF"));
			}
			break;
		case R.id.btn_read_style:
			changeReadStyle();
			break;
		case R.id.btn_cut_white_edge:
			cutWhiteEdge();
			break;
		case R.id.btn_share_img:
			shareImg();
			break;
		case R.id.remove_text:
			// Empties the search box, hides the status row and cancels a search in progress.
			editContentsSearch.setText("");
			layout_find_search.setVisibility(View.GONE);
			if (isTaskRun) {
				searchTextTask.cancel(true);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * After applying the colour, closes the pad popup and hides the bars.
	 */
	private void changeColor(int colorId) {
		pdfViewCtrl.setDefaultPageColor(getResources().getColor(colorId));
		closeOption();
		hideObject();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (optionWindow != null && optionWindow.isShowing()) {
			optionWindow.dismiss();
		}
		isChangeOrientation = true;
		pdfViewCtrl.onConfigurationChanged(newConfig);
		updateViewMode();
		setCircleMargin();
	}

	/**
	 * Landscape always uses presentation mode 2 with btnPage shown, and the PDF style gets the
	 * stop drawable. Portrait restores book_mode (1 gives mode 2 with btnPage, 2 gives mode 1 with
	 * btnScroll), and the PDF style gets the plain drawable.
	 */
	private void updateViewMode() {
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			pdfViewCtrl.setPagePresentationMode(2);
			if (btnScroll.getVisibility() == View.VISIBLE) {
				btnScroll.setVisibility(View.GONE);
			}
			if (btnPage.getVisibility() == View.GONE) {
				btnPage.setVisibility(View.VISIBLE);
			}
			if (bookStatus.getBook_style() == 1) {
				applyButton();
			}
		}
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			if (bookStatus.getBook_style() == 1) {
				cancelButton();		
			}
			if (bookStatus.getBook_mode() == 1) {
				pdfViewCtrl.setPagePresentationMode(2);
				if (btnScroll.getVisibility() == View.VISIBLE) {
					btnScroll.setVisibility(View.GONE);
				}
				if (btnPage.getVisibility() == View.GONE) {
					btnPage.setVisibility(View.VISIBLE);
				}
			} else if (bookStatus.getBook_mode() == 2){
				pdfViewCtrl.setPagePresentationMode(1);
				if (btnScroll.getVisibility() == View.GONE) {
					btnScroll.setVisibility(View.VISIBLE);
				}
				if (btnPage.getVisibility() == View.VISIBLE) {
					btnPage.setVisibility(View.GONE);
				}
			}
		}
		pdfViewCtrl.setPageViewMode(1);
	}
	
	/**
	 * Scans the whole document with PDFNet TextSearch under doc.lock and posts each hit to the UI
	 * thread. There it is appended to resultList and the status line shows the page reached out of
	 * bookPageCount. Any result code other than 2 ends the scan, as does cancellation.
	 */
	class SearchTextTask extends AsyncTask<Void, Integer, Void>{
		private boolean isStop = false;
		private int totalResult = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layout_find_search.setVisibility(View.VISIBLE);
			searchLoadBar.setVisibility(View.VISIBLE);
			// isTaskRun lets finishMe and the clear button cancel a search in progress.
			isTaskRun = true;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				doc.lock();
				TextSearch txt_search = new TextSearch();
				int mode = 96;
				txt_search.begin(doc, searchText, mode, -1, -1);
				while (!isStop && !isCancelled()) {
					final TextSearchResult result = txt_search.run();
					if (result.getCode() == 2) {
						final Map<String, Object> map = new HashMap<String, Object>();
						String colorEditStr = StrUtils.getColorStr(searchText);
						map.put("highlights", result.getHighlights());
						map.put("searchresult", StrUtils.getNewStr(result.getAmbientStr(), searchText, colorEditStr));
						map.put("resultnum", result.getPageNum());
						// Counted on the background thread and reported by onPostExecute when the
						// scan ends.
						totalResult++;
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								txtSearchRecord.setText("查找第"+result.getPageNum()+"页，共"+bookPageCount+"页");
								resultList.add(map);
								searchResultAdapter.notifyDataSetChanged();
							}
						});
					} else {
						break;
					}
				}
				doc.unlock();
			} catch (PDFNetException e) {
				finishMe();
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			searchLoadBar.setVisibility(View.GONE);
			// No hits shows the not-found message; otherwise the status shows the hit count.
			if (resultList.size() == 0) {
				txtSearchRecord.setText("对不起，没有找到相应结果");
			} else {
				txtSearchRecord.setText("找到"+totalResult+"个结果");
			}
			isTaskRun = false;
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			// This runs only once doInBackground has returned; the scan loop itself stops on
			// isCancelled().
			isStop = true;
		}
	}
	
	public boolean isContentViewShowing() {
		return isContentViewShowing;
	}
	
	/**
	 * True means the bars are currently hidden.
	 */
	public boolean isShowToolsBar() {
		return showToolsBar;
	}
	
	/**
	 * Pauses the PDF control with the activity; onResume resumes it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (pdfViewCtrl != null) {
			pdfViewCtrl.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (pdfViewCtrl != null) {
			pdfViewCtrl.resume();
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		try{
			// Exports the annotations to the XFDF file that initView merges; this has to run
			// before closeDoc. A book that failed to open has none.
			if (doc != null) {
				FDFDoc doc_annots = doc.fdfExtract(1);
				doc_annots.setPDFFileName(book.getBookFmFileName());
				doc_annots.saveAsXFDF(annotFile);
			}
		}
		catch (PDFNetException e) {
			e.printStackTrace();
		}
		// Any exception from closeDoc is only logged, and destroy runs in finally whenever the
		// control exists.
		try {
			if (pdfViewCtrl != null) {
				pdfViewCtrl.closeDoc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pdfViewCtrl != null) {
				pdfViewCtrl.destroy();
			}
		}
	}
	
	/**
	 * Asks the PDF control to free its cached memory when the system runs low.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (pdfViewCtrl != null) {
			pdfViewCtrl.purgeMemory();
		}
	}
}
