/*
 * Binds each Book of a shelf list to a reused row. Each row picks the e-book look or the audio
 * look by reading fragment.bookCategoryFlag at bind time, so a change of the flag shows only after
 * the list is redrawn. For e-books it fills a strip of dots sized in the constructor from the
 * screen width, and it shows download_status through the DonutProgress and the download icon. A
 * tap on an e-book opens the reader, stops a running DownloadTask, or clears cached files and
 * starts a new task registered in the fragment's task map. A tap on an audio book opens
 * AudioBookActivity, possibly stopping PlayerService first, and a long press on any row opens
 * BookOptionWindow to move or delete the book.
 */
package com.example.win.koo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.example.win.koo.R;
import com.example.win.koo.bean.Book;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.fragment.BookSelfFragment;
import com.example.win.koo.service.PlayerService;
import com.example.win.koo.ui.AudioBookActivity;
import com.example.win.koo.ui.SelectGroupActivity;
import com.example.win.koo.util.AndroidUtil;
import com.example.win.koo.util.Config;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.util.UIHelper;
import com.example.win.koo.util.download.DownloadTask;
import com.example.win.koo.weight.BookOptionWindow;
import com.example.win.koo.weight.DonutProgress;
import com.ixleria.android.kooreader.view.YueDuActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Shelf list adapter. When fragment.bookCategoryFlag is E_BOOK, rows show read progress and download
 * state. Otherwise they show a chapter count, and a tap opens the audio player.
 */
public class BookListAdapter extends android.widget.BaseAdapter {

    /**
     * Decoded once in the constructor. It is shown while a cover loads, when there is no Wi-Fi,
     * and as AQuery's preset image.
     */
    private Bitmap preset_cover;

    private ArrayList<Book> bookList;

    private BookDBManager dbManager;

    private Activity activity;

    private LayoutInflater inflater;

    private BookSelfFragment fragment;

    private AQuery aQuery;

    /**
     * Diameter in pixels of each read-progress dot; margin is the gap in pixels between dots.
     */
    private int size;

    private int margin;

    /**
     * How many dots each row gets. It is set once in the constructor and used for every row
     * inflated afterwards.
     */
    private int number;

    public BookListAdapter(Activity activity, BookSelfFragment fragment, ArrayList<Book> bookList) {
        this.activity = activity;
        this.fragment = fragment;
        this.bookList = bookList;
        aQuery = new AQuery(activity);
        dbManager = new BookDBManager(activity);
        inflater = LayoutInflater.from(activity);
        preset_cover = BitmapFactory.decodeResource(activity.getResources(), R.drawable.item_list_book);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The dot strip gets the screen width less the pixel value UIHelper.dip2px returns for
        // 260.
        int viewWidth = width - UIHelper.dip2px(activity, 260);
        size = 6;
        margin = 5;
        // n dots take size*n + margin*(n-1) pixels, so n can be at most (margin + viewWidth) /
        // (size + margin). Example: if the screen is 1080 px and dip2px gives 780, viewWidth is
        // 300, and 305 / 11 gives 27 dots.
        number = (margin + viewWidth) / (size + margin);
    }

    /**
     * Swaps in a new list and redraws. The adapter keeps the caller's list object, so later
     * changes to that list show on the next notification.
     */
    public void reloadData(ArrayList<Book> bookList) {
        this.bookList = bookList;
        notifyDataSetChanged();
    }

    /**
     * Redraws from the current list, for callers that changed Book fields or the list in place.
     */
    public void reloadData() {
        notifyDataSetChanged();
    }

    /**
     * Swaps the list without notifying. Rows keep their old content until reloadData() or another
     * notification, although getCount already reports the new size.
     */
    public void reloadDataViewNoChanged(ArrayList<Book> bookList) {
        this.bookList = bookList;
    }

    @Override
    public int getCount() {
        // A null list yields no rows, so the list view never calls getItem on it.
        return bookList == null ? 0 : bookList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        // A new row inflates the layout, caches its children in a ViewHolder kept as the view's
        // tag, and adds number dots to readProgressLayout. A recycled row reuses all of these, so
        // every bind below must reset each view it may change.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_main_list_item, null);
            holder.progressImageList = new ArrayList<>(number);
            holder.bookTitle = (TextView) convertView.findViewById(R.id.item_book_title);
            holder.bookAuthor = (TextView) convertView.findViewById(R.id.item_book_author);
            holder.bookPercent = (TextView) convertView.findViewById(R.id.item_book_percent);
            holder.bookHasload = (TextView) convertView.findViewById(R.id.item_book_hasload);
            holder.bookPic = (ImageView) convertView.findViewById(R.id.img_item_book);
            holder.bookDown = (ImageView) convertView.findViewById(R.id.img_down);
            holder.llytChapter = (LinearLayout) convertView.findViewById(R.id.llytChapter);
            holder.llytProgress = (LinearLayout) convertView.findViewById(R.id.layout_progress);
            holder.txtChapterCount = (TextView) convertView.findViewById(R.id.txtChapterCount);
            holder.bookLayout = (LinearLayout) convertView.findViewById(R.id.list_item_layout);
            holder.layoutBookImg = (FrameLayout) convertView.findViewById(R.id.layout_book_img);
            holder.readProgressLayout = (LinearLayout) convertView.findViewById(R.id.finish_progress_layout);
            holder.progressView = (DonutProgress) convertView.findViewById(R.id.download_progress);
            for (int j = 0; j < number; j++) {
                ImageView imageView = new ImageView(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                // Only dots after the first get a left margin, which matches the width formula in
                // the constructor.
                if (j != 0) {
                    lp.setMargins(margin, 0, 0, 0);
                }
                imageView.setLayoutParams(lp);
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_unfinish_circle));
                holder.progressImageList.add(imageView);
                holder.readProgressLayout.addView(imageView);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Book book = bookList.get(position);
        holder.bookTitle.setText(book.getBook_name());
        holder.bookAuthor.setText(book.getAuthor());
        String fileSize = AndroidUtil.getDataSize(book.getFile_size());
        if (fragment.bookCategoryFlag == Config.E_BOOK) {
            holder.llytProgress.setVisibility(View.VISIBLE);
            holder.llytChapter.setVisibility(View.GONE);
            holder.bookHasload.setText(fileSize);
            // Pages are read as doubles so the division is not integer division. For example, page
            // 30 of 120 gives 0.25, which rounds to 25. A count of 0 over 0 gives NaN, and
            // Math.round turns that into 0.
            double lastPage = book.getLast_page_number();
            double allPage = book.getPage_count();
            long percent = Math.round((lastPage / allPage) * 100);
            // Any ratio that rounds to 0, such as a last page under half a percent of the total,
            // shows the not-read text instead of "0 %".
            if (percent == 0) {
                holder.bookPercent.setText(activity.getResources().getString(R.string.not_read_hiht));
            } else {
                holder.bookPercent.setText(percent + " %");
            }
            // Filled dots round up. With 27 dots and 40 %, 27 * 40 / 100 = 10.8, so 11 dots are
            // filled; any percent above 0 fills at least one dot.
            int show = (int) Math.ceil(number * percent / 100f);
            int i = 0;
            // Every dot is set, filled or not, because a recycled row may still show an earlier
            // book's progress.
            for (ImageView img : holder.progressImageList) {
                if (i < show) {
                    img.setImageResource(R.drawable.img_finish_circle);
                } else {
                    img.setImageResource(R.drawable.img_unfinish_circle);
                }
                i++;
            }
        } else {
            holder.llytProgress.setVisibility(View.GONE);
            holder.llytChapter.setVisibility(View.VISIBLE);
            // Audio rows show the chapter count with the 章 suffix in place of read progress.
            holder.txtChapterCount.setText(book.getChapter_count() + "章");
        }
        // 加载图片
        String imgPath = book.getCover_url().toString();
        // A cover already in AQuery's cache is shown at once. Otherwise it is fetched only on
        // Wi-Fi, with memory caching off and file caching on, and the placeholder stands in until
        // it arrives or while offline.
        Bitmap bitmap = aQuery.getCachedImage(imgPath);
        if (bitmap == null) {
            if (AndroidUtil.wifiAvailable(activity)) {
                aQuery.id(holder.bookPic).image(imgPath, false, true, 0, 0, preset_cover, AQuery.FADE_IN);
            } else {
                holder.bookPic.setImageBitmap(preset_cover);
            }
        } else {
            holder.bookPic.setImageBitmap(bitmap);
        }
        // Even positions use the alternate background, so row colors alternate.
        if (position % 2 == 0) {
            holder.bookLayout.setBackgroundResource(R.drawable.book_list_item_double);
        } else {
            holder.bookLayout.setBackgroundResource(R.drawable.book_list_item);
        }

        if (fragment.bookCategoryFlag == Config.E_BOOK) {
            final DonutProgress progressView = holder.progressView;
            // Records this row's DonutProgress under the book id in the fragment's map. Binding
            // the same book again replaces the entry.
            fragment.getMapListShowView().put(book.getBook_id(), progressView);
            int status = book.getDownload_status();
            // The progress view shows while downloading or paused, and the download icon only for
            // a book not yet downloaded.
            // Both branches set visibility because the row view is reused.
            if (status == Book.BOOK_STATUS_DOWNING || status == Book.BOOK_STATUS_PAUSE) {
                holder.progressView.setVisibility(View.VISIBLE);
            } else {
                holder.progressView.setVisibility(View.INVISIBLE);
            }
            if (status == Book.BOOK_STATUS_INIT) {
                holder.bookDown.setVisibility(View.VISIBLE);
            } else {
                holder.bookDown.setVisibility(View.INVISIBLE);
            }
            if (status == Book.BOOK_STATUS_PAUSE) {
                // Paused progress is bytes done over file size; for example, 512 of 2048 gives 25.
                // The float cast keeps the division from being integer division.
                int i = (int) ((float) book.getDown_location() / book.getFile_size() * 100);
                progressView.setProgress(i);
            }
            // The progress view gets the bound book on every e-book bind, whatever its status.
            progressView.setBook(book);
        } else {
            // Audio rows hide both download indicators, which a recycled e-book row may have left
            // visible.
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.bookDown.setVisibility(View.INVISIBLE);
        }
        // The delete entry is offered only in the E_BOOK list for a downloaded book. Returning true
        // consumes the long press, so the click listener does not also run when the press ends.
        holder.bookLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (fragment.bookCategoryFlag == Config.E_BOOK) {
                    if (book.getDownload_status() == Book.BOOK_STATUS_COMPLETE) {
                        disPlayOptionWindow(true, holder.bookLayout, book);
                    } else {
                        disPlayOptionWindow(false, holder.bookLayout, book);
                    }
                } else {
                    disPlayOptionWindow(false, holder.bookLayout, book);
                }
                return true;
            }
        });

        // What a tap does depends on the category and on download_status, both read when the tap
        // happens, not when the row was bound.
        holder.bookLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fragment.bookCategoryFlag == Config.E_BOOK) {
                    int status = book.getDownload_status();
                    if (status == Book.BOOK_STATUS_COMPLETE) {
                        // Clears the fragment's stop-download flag before opening YueDuActivity,
                        // which receives the book under ".par".
                        fragment.setNeedStopDownload(false);
                        Intent intent = new Intent(activity, YueDuActivity.class);
                        intent.putExtra(".par", book);
                        activity.startActivity(intent);
                    } else if (status == Book.BOOK_STATUS_DOWNING && fragment.getMapDownloadTask().containsKey(book.getBook_id())) {
                        if (book.isCanPause()) {
                            DownloadTask task = fragment.getMapDownloadTask().get(book.getBook_id());
                            task.stopDownload();
                        }
                    } else if (status == Book.BOOK_STATUS_DOWNING && !fragment.getMapDownloadTask().containsKey(book.getBook_id())) {
                        // Downloading with no task registered in the map only shows a toast.
                        AndroidUtil.showToast(activity, "正在处理中...");
                        return;
                    } else if (status == Book.BOOK_STATUS_PAUSE) {
                        if (fragment.isRefreshBook()) {
                            AndroidUtil.showToast(activity, activity.getResources().getString(R.string.wait_hiht));
                        } else if (AndroidUtil.wifiAvailable(activity)) {
                            // canDownload is cleared before the task starts, so repeated taps
                            // don't start a second task for the same book. The task is stored in
                            // the fragment's map by book id so a later tap can find and stop it.
                            if (book.isCanDownload()) {
                                book.setCanDownload(false);
                                holder.progressView.setVisibility(View.VISIBLE);
                                holder.bookDown.setVisibility(View.INVISIBLE);
                                DownloadTask task = new DownloadTask(book, activity, fragment);
                                task.execute();
                                fragment.getMapDownloadTask().put(book.getBook_id(), task);
                            }
                        } else {
                            AndroidUtil.showToast(activity, activity.getResources().getString(R.string.no_wifi_hiht));
                        }
                    } else {
                        // Any other status, such as a book not yet downloaded, starts a fresh
                        // download after the same refresh and Wi-Fi checks.
                        if (fragment.isRefreshBook()) {
                            AndroidUtil.showToast(activity, activity.getResources().getString(R.string.wait_hiht));
                        } else if (AndroidUtil.wifiAvailable(activity)) {
                            String sdCardPath = SDCard.getInstance(activity).path();
                            // Both per-book folders sit under the SDCard path. Their contents are
                            // removed so the fresh download starts without files left from an
                            // earlier attempt.
                            File dir = new File(sdCardPath + "/indaa/Cache/" + book.getBook_id() + "/");
                            File file = new File(sdCardPath + "/indaa/Tmp/" + book.getBook_id() + "/");
                            if (file.exists()) {
                                // The Tmp folder goes through AQuery's cache cleaner before
                                // FileUtils empties it.
                                AQUtility.cleanCache(file, 0, 0);
                            }
                            try {
                                // FileUtils.cleanDirectory deletes a folder's contents but keeps
                                // the folder. An IOException is only printed, and the download
                                // below still starts.
                                if (dir.exists()) {
                                    FileUtils.cleanDirectory(dir);
                                }

                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Same guard and task registration as in the resume branch.
                            if (book.isCanDownload()) {
                                book.setCanDownload(false);
                                holder.progressView.setVisibility(View.VISIBLE);
                                holder.bookDown.setVisibility(View.INVISIBLE);
                                DownloadTask task = new DownloadTask(book, activity, fragment);
                                task.execute();
                                fragment.getMapDownloadTask().put(book.getBook_id(), task);
                            }
                        } else {
                            AndroidUtil.showToast(activity, activity.getResources().getString(R.string.no_wifi_hiht));
                        }
                    }
                } else {
                    // PlayerService is stopped only when isStopService is already true and the
                    // tapped row is not the first. In every other case the flag is set to true and
                    // the service keeps running.
                    if (fragment.isStopService && position != 0) {
                        Intent serviceIntent = new Intent(activity, PlayerService.class);
                        activity.stopService(serviceIntent);
                    } else {
                        fragment.isStopService = true;
                    }
                    // REORDER_TO_FRONT brings an existing AudioBookActivity forward instead of
                    // stacking a new one. The book travels as a Parcelable under ".par".
                    Intent intent = new Intent(activity, AudioBookActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(".par", book);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                    // The transition applies to the startActivity call just before it.
                    activity.overridePendingTransition(R.anim.activity_enter_from_bottom, R.anim.activity_enter_exit_center);
                }
            }
        });

        return convertView;
    }

    /**
     * Builds a new BookOptionWindow on each long press, with isShowDel controlling the delete
     * entry, and passes half the row width and minus the row height as offsets. Move opens
     * SelectGroupActivity with the book under ".par" and the category under "type"; delete hands
     * the book to fragment.delBook.
     */
    private void disPlayOptionWindow(boolean isShowDel, View view, final Book book) {
        new BookOptionWindow(activity).isShowDel(isShowDel)
                .setOnItemClickListener(new BookOptionWindow.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v) {
                        switch (v.getId()) {
                            case R.id.txtMove: {
                                activity.startActivity(new Intent(activity, SelectGroupActivity.class).putExtra(".par", book).putExtra("type", fragment.bookCategoryFlag));
                            }
                            break;
                            case R.id.txtDel: {
                                fragment.delBook(book);
                            }
                            break;
                        }
                    }
                })
                .showPopupWindow(view, view.getWidth() / 2, -view.getHeight());
    }

    /**
     * Holds a row's child views, found once when the row is inflated. progressImageList keeps the
     * dots in the order they were added to readProgressLayout, so index i is the i-th dot.
     */
    class ViewHolder {
        TextView bookTitle;
        TextView bookAuthor;
        TextView bookPercent;
        TextView bookHasload;
        ImageView bookPic;
        ImageView bookDown;
        /*章数*/
        TextView txtChapterCount;
        /*阅读进度*/
        LinearLayout llytProgress;
        LinearLayout llytChapter;
        LinearLayout bookLayout;
        FrameLayout layoutBookImg;
        LinearLayout readProgressLayout;
        ArrayList<ImageView> progressImageList;
        DonutProgress progressView;
    }
}
