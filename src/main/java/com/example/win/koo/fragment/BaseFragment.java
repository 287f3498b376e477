package com.example.win.koo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.bean.Users;
import com.example.win.koo.ui.WebViewActivity;
import com.example.win.koo.util.AndroidUtil;
import com.example.win.koo.util.UIHelper;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment{
    /**
     * Cached across onCreateView calls, so the same hierarchy and its widget state come back
     * whenever the fragment's view is recreated.
     */
    private View view;
    /**
     * Set once after the first inflation and never reset, so injection and initViewOnce run once
     * per fragment instance.
     */
    private boolean inited;
    protected int screenWidth;
    protected int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Measured in onCreate, so both values are set before onCreateView and the init hooks run.
        screenWidth = UIHelper.getScreenWidth(getActivity());
        screenHeight = UIHelper.getScreenHeight(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A subclass needs @ContentView: without it view stays null and the following steps
        // dereference it.
        if (!inited) {
            injectContentView(inflater, container);
            injectViews();
            initViewOnce(view);
            inited = true;
        } else {
            // A view that still has a parent would make the container's addView throw
            // IllegalStateException, so the cached view is detached from its previous container
            // first.
            ViewParent viewParent = view.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(view);
            }
        }
        // Runs after initViewOnce on the first pass, so it can rely on the injected fields.
        initViewAlways(view);
        return view;
    }
    protected abstract void initViewAlways(View view);

    protected abstract void initViewOnce(View view);

    public void gotoActivity(Class<? extends Activity> clazz,Bundle bundle){
        Intent intent=new Intent(getActivity(),clazz);
        intent.putExtras(bundle);
        startActivity(intent);
        // Called right after startActivity so the right-to-left slide replaces the default
        // transition.
        getActivity().overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left);
    }

    public void gotoActivityforResult(Class<? extends Activity> clazz, Bundle bundle, int requestCode){
        Intent intent=new Intent(getActivity(),clazz);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left);
    }

    /**
     * Inflates my_toast on every call and needs an attached activity, since every step goes
     * through getActivity.
     */
    public void showToast(String msg){
        View layoutToast=LayoutInflater.from(getActivity()).inflate(R.layout.my_toast, null);
        Toast toast=new Toast(getActivity());
        toast.setView(layoutToast);
        TextView tv=(TextView)layoutToast.findViewById(R.id.TextViewInfo);
        tv.setText(msg);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Same toast as the String overload, with the text resolved from a string resource through
     * getString.
     */
    public void showToast(int StringRes){
        View layoutToast=LayoutInflater.from(getActivity()).inflate(R.layout.my_toast, null);
        Toast toast=new Toast(getActivity());
        toast.setView(layoutToast);
        TextView tv=(TextView)layoutToast.findViewById(R.id.TextViewInfo);
        tv.setText(getString(StringRes));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * 通过注解inject加载布局文件
     *
     * 如同Activity调用setContentView一样。
     */
    private void injectContentView(LayoutInflater inflater,ViewGroup container){
        // The annotation is read from the runtime class, so the concrete subclass's @ContentView
        // is used. attachToRoot is false because the fragment manager adds the returned view
        // itself.
        try {
            Class<?> clazz = this.getClass();
            ContentView inject = clazz.getAnnotation(ContentView.class);

            if(inject != null) {
                int contentViewLayoutId = inject.value();

                view = inflater.inflate(contentViewLayoutId, container, false);
            }

        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
    }


    /**
     * 给 View注入控件.
     */
    private void injectViews() {
        try {
            Class<?> clazz = this.getClass();

            // getDeclaredFields returns only fields declared in the runtime class, so @ViewInject
            // fields of an intermediate superclass are not filled.
            Field[] fields = clazz.getDeclaredFields();
            //遍历所有成员变量
            for (Field field : fields) {
                if(field.isAnnotationPresent(ViewInject.class)){//是否被注解标记
                    ViewInject inject = field.getAnnotation(ViewInject.class);
                    int id = inject.value();//获取注解内的value

                    field.setAccessible(true);
                    // Only fields that are still null are filled; a value given by a field
                    // initializer is kept.
                    if (field.get(this) == null) {
                        // A value of 0 means look the id up by field name: a field named webView
                        // resolves the id resource webView. getIdentifier returns 0 when no such
                        // id exists.
                        if (id == 0) {
                            // 没用注解值，按成员变量名获取
                            id = view.getResources().getIdentifier(
                                    field.getName(), "id",
                                    view.getContext()
                                            .getPackageName());
                        }

                        // A missing id leaves the field null. A view of an incompatible type makes
                        // field.set throw IllegalArgumentException; the catch sits outside the
                        // loop, so any remaining fields are skipped.
                        field.set(this, view.findViewById(id));//添加到对应的成员变量中
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * 接收html页面的数据解析
     */
    public void onResult(String result) {

        // Expects a JSON object with an action key. getString throws JSONException on any missing
        // key, so an openWindow message without share or share-url opens nothing. Unknown actions
        // are ignored.
        try {
            JSONObject object = new JSONObject(result);
            String actionStr = object.getString("action");
            if (actionStr.equals("openWindow")) {
                String loadUrl = object.getString("url");
                String title = object.getString("title");
                String share = object.getString("share");
                String shareUrl = object.getString("share-url");
                Bundle bundle = new Bundle();
                // The page sends a path, which is appended to the fixed site prefix: a url of
                // "/a.html" becomes that prefix followed by "/a.html".
                bundle.putString("loadUrl", "https://www.bookstore.example" + loadUrl);
                bundle.putString("title", title);
                bundle.putString("share", share);
                bundle.putString("share-url", shareUrl);
                gotoActivity(WebViewActivity.class, bundle);
            } else if (actionStr.equals("share")) {
                String title = object.getString("title");
                String url = object.getString("url");
                share(title,url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 分享
     */
    private void share(String title, String url) {
        UMImage image = new UMImage(getContext(), R.drawable.share_image);
        Users user = Users.getInstance();
        // Link = site prefix + url + "?id=" + the user's md5 id; url "/b" with id 42 gives prefix
        // + "/b?id=42".
        final String shareUrl = "https://www.bookstore.example" + url + "?id=" + user.getMd5_user_id();
        UMWeb web = new UMWeb(shareUrl);
        web.setTitle(title);
        web.setThumb(image);
        // The panel offers only the listed SHARE_MEDIA targets; the outcome arrives in
        // shareListener.
        new ShareAction(getActivity()).withMedia(web)
                .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.QZONE)
                .setCallback(shareListener).open();
    }

    /**
     * Every outcome except onStart ends in a long toast; getContext is read when the callback
     * fires, not when sharing began.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(getContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getContext(), "分享失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getContext(), "取消分享", Toast.LENGTH_LONG).show();
        }
    };

    public void gotoNextWebViewActivity(WebView webView,String url) {
        // The chrome client is replaced on each call. From then on every console message from the
        // page goes to onResult, and messages that are not JSON end in a caught JSONException.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                onResult(consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        String jsonString = url.substring("clientjs://".length(), url.length());
        AndroidUtil.getDecodeAndEscapeFunc(jsonString);
        // Loading a javascript: URL runs the expression in the page. console.log hands the value
        // built by getDecodeAndEscapeFunc back through onConsoleMessage, so the payload reaches
        // onResult.
        String callBack = "javascript:console.log("
                + AndroidUtil.getDecodeAndEscapeFunc(jsonString) + ");";
        webView.loadUrl(callBack);
    }
}
