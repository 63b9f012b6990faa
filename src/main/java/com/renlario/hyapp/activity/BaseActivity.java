/*
 * Base screen for the app's activities: it applies the saved or system language on creation, tints
 * the status bar, and builds the header bar, progress dialogs, message dialogs and slide
 * transitions that subclasses share. Account, settings and request state are read and written
 * through the Application object, so every screen sees the same user, configuration and local
 * store. A lazily built ViewRender turns template strings from views into text, images, visibility
 * and ratings, and the render*Item methods use it to fill list rows and attach click handlers that
 * open detail screens. Timers made through addTimeTask are tracked so onDestroy can cancel them
 * after saving local data.
 */
package com.renlario.hyapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.renlario.hyapp.Application;
import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.DeliveryOrder;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.LocalStore;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.model.PlatformService;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.net.RequestContext;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.UploadImageView;
import com.renlario.hyapp.view.UploadImagesView;
import com.renlario.hyapp.view.map.BaiduMapWraper;
import com.renlario.hyapp.view.map.BaseMapWraper;
import com.renlario.hyapp.view.map.GoogleMapWraper;
import com.sin.android.sinlibs.base.Callable;
import com.sin.android.sinlibs.exutils.CircleTransform;
import com.sin.android.sinlibs.exutils.ImgUtils;
import com.sin.android.sinlibs.tagtemplate.ExpressionEngine;
import com.sin.android.sinlibs.tagtemplate.TemplateEngine;
import com.sin.android.sinlibs.tagtemplate.ViewRender;
import com.squareup.picasso.Transformation;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses receive click events through this class's onClick, so views registered with
 * listenViews or initHead can be handled by overriding onClick and calling super for the back and
 * cancel buttons.
 */
public class BaseActivity extends com.sin.android.sinlibs.activities.BaseActivity implements OnClickListener {

    /**
     * Static and set both in the constructor and in onResume, so it holds whichever activity was
     * most recently constructed or resumed, not necessarily the one on screen.
     */
    static private BaseActivity curActivity;

    /**
     * The two header button ids that initHead registers for clicks; a missing view is skipped
     * there.
     */
    private static int[] HeadIDs = new int[]{
            R.id.ib_head_left, R.id.ib_head_right
    };
    /**
     * Matches directives such as "v-if: user; v-t: {name}" inside a view's template, capturing the
     * "v-..." name in group 1 and everything up to the next ";" as the value in group 2.
     */
    private static Pattern keyvalPattern = Pattern.compile("(v\\-[a-zA-Z0-9\\-]+)\\s*:\\s*([^;]+)");

    /**
     * Shared through getMainActivity; nothing in this class assigns it.
     */
    protected static MainActivity mainActivity;

    /**
     * Captures the expression between each pair of braces, so "{price} yuan" yields "price" as
     * group 1.
     */
    private Pattern tmplPattern = Pattern.compile("\\{([^}]*)\\}");

    public static MainActivity getMainActivity() {
        return mainActivity;
    }


    public static BaseActivity getCurActivity() {
        return curActivity;
    }

    protected String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * One dialog per activity, created on first use by showOperating and reused for each later
     * call.
     */
    protected ProgressDialog doingDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the language setup, so the status bar is tinted even when no language is
        // found.
        setStatusBarColor(R.color.v2main);

        // The stored choice wins; the system language is only the fallback when nothing has been
        // saved yet.
        String lang = getLocalStore().lang;
        if (StrUtils.isNullOrEmpty(lang)) {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        if (!StrUtils.isNullOrEmpty(lang)) {
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            Locale loc;
            // Both spellings of simplified Chinese map to Locale.SIMPLIFIED_CHINESE, and lang is
            // rewritten to the resource qualifier form "zh-rCN".
            if("zh_CN".equals(lang) || "zh".equals(lang)){
                loc = Locale.SIMPLIFIED_CHINESE;
                lang = "zh-rCN";
            }else{
                loc = new Locale(lang);
            }
            // Only fills the store on first run: a system language "zh" ends up saved as "zh_CN",
            // while "en" is saved unchanged, so the next launch takes the stored branch above.
            if(StrUtils.isNullOrEmpty(getLocalStore().lang)){
                getLocalStore().lang = "zh-rCN".toLowerCase().equals(lang.toLowerCase()) ? "zh_CN" : lang;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(loc);
            } else {
                configuration.locale = loc;
            }
            // Updates the resources in place so strings loaded by this activity after onCreate
            // come from the chosen locale.
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back-style ids close the screen; any other id, including the right header
        // button, does nothing here unless a subclass overrides onClick.
        switch (v.getId()) {
            case R.id.ib_head_left:
            case R.id.btn_back:
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    /**
     * Each id must exist in the current layout; a missing one raises a toast with the numeric id
     * instead of throwing.
     */
    protected void listenViews(int... ids) {

        for (int id : ids) {
            View v = findViewById(id);
            if (v == null) {
                safeToast("no id of " + id);
            } else {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Calls requestWindowFeature, which Android only accepts before the content view is set, so
     * this must run before setContentView.
     */
    protected void fullScreen() {

        RemoveTitlebar();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void RemoveTitlebar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * A resource id of 0 hides that button with INVISIBLE, which keeps its space so the title
     * stays centred; a non-zero id shows the button with that image.
     */
    protected void initHead(int left, int right) {
        ImageView mHeadLeft = (ImageView) findViewById(R.id.ib_head_left);
        ImageView mHeadRight = (ImageView) findViewById(R.id.ib_head_right);

        if (mHeadLeft != null) {
            if (left != 0) {
                mHeadLeft.setVisibility(View.VISIBLE);
                mHeadLeft.setImageResource(left);
            } else {
                mHeadLeft.setVisibility(View.INVISIBLE);
            }
        }
        if (mHeadRight != null) {
            if (right != 0) {
                mHeadRight.setImageResource(right);
                mHeadRight.setVisibility(View.VISIBLE);
            } else {
                mHeadRight.setVisibility(View.INVISIBLE);
            }
        }

        // Both header buttons are registered even when hidden, so their clicks reach onClick
        // whenever they are shown.
        for (int id : HeadIDs) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Both setTitle overloads write to the header's title view and silently do nothing on layouts
     * without one.
     */
    public void setTitle(int stringResId) {

        TextView title = (TextView) findViewById(R.id.tv_head_title);
        if (title != null) {
            title.setText(stringResId);
        }
    }

    public void setTitle(String title) {

        TextView tv = (TextView) findViewById(R.id.tv_head_title);
        if (tv != null) {
            tv.setText(title);
        }
    }

    /**
     * Marks the new activity as current before onCreate runs, so getCurActivity returns it during
     * setup.
     */
    public BaseActivity() {
        curActivity = this;
    }


    public RequestContext getRequestContext() {
        return getBaseApplication().getRequestContext();
    }

    public ProgressDialog showOperating() {
        return showOperating(R.string.doing_loading);
    }

    public ProgressDialog showDoing() {
        return showOperating(R.string.doing_submitting);
    }

    public ProgressDialog showOperating(int msgid) {
        return showOperating(getText(msgid));
    }

    public ProgressDialog showOperatingOnly() {
        return showOperating("");
    }

    /**
     * The dialog cannot be dismissed by the user; each call replaces its message and shows it
     * again, and hideOperating is the only way to close it.
     */
    public ProgressDialog showOperating(CharSequence msg) {

        if (doingDlg == null) {
            doingDlg = new ProgressDialog(this);
            doingDlg.setTitle(null);
            doingDlg.setCancelable(false);
        }
        doingDlg.setMessage(msg);
        doingDlg.show();
        return doingDlg;
    }

    /**
     * Any exception from dismiss is swallowed so hiding can be called from callbacks that arrive
     * late without crashing the screen.
     */
    public void hideOperating() {

        if (doingDlg != null) {
            try {
                doingDlg.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The extras are read under these exact keys; note that rightid goes under "right".
     */
    public void startXmlActivity(int xmlid, int titleid, int leftid, int rightid) {

        Intent it = new Intent(this, XmlActivity.class);
        it.putExtra("xmlid", xmlid);
        it.putExtra("titleid", titleid);
        it.putExtra("leftid", leftid);
        it.putExtra("right", rightid);
        startActivity(it);
    }

    /**
     * With after true, the new screen slides in from the right; finish(true) plays the mirror
     * animation when leaving.
     */
    public void startActivity(Intent it, boolean after) {

        super.startActivity(it);
        if (after) {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }
    }

    public void startActivityForResult(Intent it, int requestCode, boolean after) {

        super.startActivityForResult(it, requestCode);
        if (after) {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }
    }

    public void finish(boolean after) {

        super.finish();
        if (after) {
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
    }

    public Application getBaseApplication() {
        return (Application) getApplication();
    }

    public User getUser_2() {
        return getBaseApplication().getUser_2();
    }

    public void saveLocalData() {
        getBaseApplication().saveLocalData();
    }

    public void setUser(User user) {
        getBaseApplication().setUser(user);
    }

    public PlatformConfig getPlatformConfig() {
        return getBaseApplication().getPlatformConfig();
    }

    public LocalStore getLocalStore() {
        return getBaseApplication().getLocalStore();
    }

    public void setPlatformConfig(PlatformConfig model) {
        getBaseApplication().setPlatformConfig(model);
    }

    List<Timer> timers = null;

    /**
     * Saves first so state survives even if cancelling a timer fails; each timer's failure is
     * printed and the loop continues with the rest.
     */
    @Override
    protected void onDestroy() {

        // 保存本地状态
        getBaseApplication().saveLocalData();

        if (timers != null) {
            for (Timer timer : timers) {
                try {
                    timer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clearing the list lets the cancelled timers be released along with the activity.
            timers.clear();
        }

        super.onDestroy();

    }

    /**
     * Set by a subclass to learn whether the login screen started by startLogin ended with
     * RESULT_OK; see onActivityResult.
     */
    private LoginCallback loginCallback = null;

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    // /登录进去后回调
    public interface LoginCallback {
        void loginCallback(boolean islogined);
    }

    public boolean checkUserAndLogin() {
        return checkUserAndLogin(null);
    }

    /**
     * Returns true only for a logged-in user; otherwise it either shows the tips text in a dialog
     * or, when tips is null, opens the login screen, and returns false in both cases.
     */
    public boolean checkUserAndLogin(String tips) {

        if (getUser_2().isLogined()) {
            return true;
        } else {
            if (tips != null) {
                createMessageDialog(getString(R.string.tips), tips, getString(R.string.ok), null, null, null, null).show();
            } else {
                startLogin();
            }
        }
        return false;
    }

    /**
     * A user who is not logged in is sent to login with no dialog; a logged-in non-driver gets a
     * dialog whose OK button opens driver certification, and false is returned either way.
     */
    public boolean checkIsDriver() {
        if (checkUserAndLogin()) {
            if (getUser_2().isDriver()) {
                return true;
            }
            createMessageDialog(getString(R.string.tips), getString(R.string.notdriver), getString(R.string.ok), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDriverCert();
                        }
                    }, null, null).show();
        }
        return false;
    }

    /**
     * Same flow as checkIsDriver, but for the shipper role and the shipper certification screen.
     */
    public boolean checkIsShipper() {
        if (checkUserAndLogin()) {
            if (getUser_2().isShipper()) {
                return true;
            }
            createMessageDialog(getString(R.string.tips), getString(R.string.notshipper), getString(R.string.ok), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startShipperCert();
                        }
                    }, null, null).show();
        }
        return false;
    }

    public boolean startDriverCert() {
        startActivity(new Intent(this, DriverCertActivity.class));
        return true;
    }

    public boolean startShipperCert() {
        startActivity(new Intent(this, ShipperCertActivity.class));
        return true;
    }

    /**
     * The static isLogining flag keeps a second login screen from opening: once set here, later
     * calls return false while it stays true.
     */
    public boolean startLogin() {
        if (!LoginActivity.isLogining) {
            startActivityForResult(new Intent(this, LoginActivity.class), Tags.CODE_LOGIN);
            LoginActivity.isLogining = true;
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code CODE_LOGIN matches startLogin. When no callback is registered, the result goes to
        // the superclass like any other request.
        if (requestCode == Tags.CODE_LOGIN && loginCallback != null) {
            loginCallback.loginCallback(resultCode == Activity.RESULT_OK);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showMessage(String msg, final OnDismissListener dmsclk) {
        showMessage(null, msg, dmsclk);
    }

    /**
     * A null title falls back to the generic tips string; the wrapper listener checks dmsclk for
     * null so callers may pass none.
     */
    public void showMessage(String title, String msg, final OnDismissListener dmsclk) {
        Dialog dlg = createMessageDialog(title == null ? getString(R.string.tips) : title, msg, getString(R.string.ok), null, null, null, null);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dmsclk != null)
                    dmsclk.onDismiss(dialog);
            }
        });
        dlg.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics library sees each period the screen is
        // visible.
        MobclickAgent.onResume(this);
        // Re-asserts this activity as current when returning to it from another screen.
        curActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The ".00" pattern always prints two decimals, so 3.14159 becomes "3.14" and 2 becomes
     * "2.00".
     */
    private DecimalFormat floatFormat = new DecimalFormat(".00");

    private String formatFloat(double number) {

        return floatFormat.format(number);
    }

    private ViewRender viewRender = null;

    /**
     * Built once per activity and cached; the three layers nest, with custom filters in the
     * expression engine, brace substitution in the template engine and per-view handling in the
     * renderer.
     */
    public ViewRender getViewRender() {

        if (viewRender == null) {

            viewRender = new ViewRender(new TemplateEngine(new ExpressionEngine() {

                @Override
                public Object evalFilter(Object ret, String f) {
                    // Any exception in a filter is logged and the value is returned as it stood
                    // when the failure happened, so a bad filter leaves the text unfiltered rather
                    // than breaking the render.
                    try {

                        if ("smallimage".equals(f)) {

                            // Assumes the value is a string path; a non-string value throws and
                            // falls to the catch below.
                            ret = StrUtils.getImgUrl((String) ret, "small");

                        } else if ("autoempty".equals(f)) {
                            if (StrUtils.isEmpty(ret)) {
                                ret = "";
                            }
                        } else if ("not".equals(f)) {

                            // Turns the value into a boolean that is true when StrUtils considers
                            // it empty, which suits "v-if" conditions.
                            ret = StrUtils.isEmpty(ret);

                        } else if ("flag".equals(f)) {

                            // A positive value gets a "+" before it; a negative one keeps its own
                            // "-", as in "-1.50".
                            if (ret != null) {
                                if (ret instanceof Double) {
                                    // For example 1.5 becomes "+1.50", while 0 gets no sign
                                    // because the test is strictly greater than zero.
                                    ret = ((Double) ret > 0 ? "+" : "") + formatFloat((Double) ret);
                                } else if (ret instanceof Float) {
                                    ret = ((Float) ret > 0 ? "+" : "") + formatFloat((Float) ret);
                                } else if (ret instanceof Integer) {
                                    ret = ((Integer) ret > 0 ? "+" : "") + formatFloat((Integer) ret);
                                } else if (ret instanceof Long) {
                                    ret = ((Long) ret > 0 ? "+" : "") + formatFloat((Long) ret);
                                }
                            }

                        } else if ("isempty".equals(f)) {

                            if (StrUtils.isEmpty(ret)) {
                                ret = null;
                            }
                            ret = StrUtils.isEmpty(ret);

                        } else if ("abs".equals(f)) {

                            if (ret != null) {
                                if (ret instanceof Double) {
                                    ret = Math.abs((Double) ret);
                                } else if (ret instanceof Float) {
                                    ret = Math.abs((Float) ret);
                                } else if (ret instanceof Integer) {
                                    ret = Math.abs((Integer) ret);
                                } else if (ret instanceof Long) {
                                    ret = Math.abs((Long) ret);
                                } else if (ret instanceof String) {
                                    // Strings lose every "-", so "-3.5" becomes "3.5".
                                    ret = ((String) ret).replace("-", "");
                                }
                            }

                        } else if ("circle".equals(f)) {

                            // Only tags non-empty strings with the "!circle" marker;
                            // renderImageView strips it again and loads the image with a circular
                            // crop.
                            if (ret != null && ((String) ret).length() > 0) {
                                ret = ret + "!circle";
                            }

                        } else {
                            ret = super.evalFilter(ret, f);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(getTag() + " :tt", "when evalString " + ret + " with filter: " + f);
                    }
                    return ret;
                }
            }) {

                @Override
                public String evalString(Object bean, String paramName) throws NoSuchFieldException, SecurityException,
                        IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

                    // Each brace expression is evaluated and replaced in turn, so "{price} yuan"
                    // with a price of 12.5 becomes "12.50 yuan"; a failing expression is replaced
                    // by an empty string.
                    String value = "";
                    Matcher m = tmplPattern.matcher(paramName);
                    while (m.find()) {
                        String prop = m.group(1).trim();
                        if (bean != null) {
                            try {
                                Object ret = expressionEngine.eval(bean, prop);
                                // It is ret, not bean, that is tested and formatted.
                                if (ret instanceof Double) {
                                    value = formatFloat((Double) ret);
                                } else if (ret instanceof Float) {
                                    value = formatFloat((Float) ret);
                                } else {
                                    value = ret != null ? ret.toString() : "";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(getTag() + " :tt", "when evalString " + bean + " with temp: " + paramName);
                                value = "";
                            }
                        }
                        paramName = paramName.replace("{" + prop + "}", value);
                    }
                    return paramName;
                }

                @Override
                public Object evalObject(Object bean, String paramName) throws NoSuchFieldException, SecurityException,
                        IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

                    // Failures are logged and turned into null, which the "v-if" handling below
                    // treats as empty and so hides the view.
                    try {
                        return super.evalObject(bean, paramName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(getTag() + " :tt", "when evalObject " + bean + " with temp: " + paramName);
                    }
                    return null;
                }
            }) {

                @Override
                public void renderImageView(ImageView view, Object bean, String paramName) throws NoSuchFieldException,
                        SecurityException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

                    // An empty or blank result shows the launcher icon instead of starting a
                    // network load.
                    String path = templateEngine.evalString(bean, paramName);

                    if (path == null || path.trim().length() == 0) {
                        view.setImageResource(R.mipmap.ic_launcher);
                    } else {
                        if (path.endsWith("!circle")) {
                            path = path.replace("!circle", "");
                            // The stub image shows while loading and the error image if loading
                            // fails; the cropped variant adds a CircleTransform.
                            ImgUtils.loadImage(BaseActivity.this, view, StrUtils.getImgUrl(path), R.mipmap.icon_stub, R.mipmap.icon_error, new Transformation[]{new CircleTransform()});
                        } else {
                            ImgUtils.loadImage(BaseActivity.this, view, StrUtils.getImgUrl(path), R.mipmap.icon_stub, R.mipmap.icon_error);
                        }
                    }
                }

                @Override
                public void renderView(View view, Object bean, String paramName) throws NoSuchFieldException, SecurityException,
                        IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
                    // When any "v-..." pair is present, only the "v-t" value is used as the
                    // template; with "v-if" alone the visibility is set and the method returns
                    // without rendering text.
                    Matcher matcher = keyvalPattern.matcher(paramName);
                    if (matcher.find()) {
                        Map<String, String> anoatations = new HashMap<String, String>();
                        do {
                            paramName = paramName.replace(matcher.group(0), "");
                            anoatations.put(matcher.group(1), matcher.group(2));
                        } while (matcher.find());

                        if (anoatations.get("v-if") != null) {
                            // An empty result hides the view with GONE, which also removes its
                            // space; any other result makes it visible again, so reused rows are
                            // restored.
                            view.setVisibility(StrUtils.isEmpty(templateEngine.evalObject(bean, anoatations.get("v-if"))) ? View.GONE : View.VISIBLE);
                        }

                        paramName = anoatations.get("v-t");
                    }
                    if (paramName == null) {
                        return;
                    }

                    // Special views are matched before the generic renderer: a WebView gets the
                    // result as HTML, the upload views get image sources, and a RatingBar parses
                    // it as a number.
                    if (view instanceof WebView) {
                        WebView webview = (WebView) view;
                        webview.getSettings().setDefaultTextEncodingName("utf-8");
                        webview.loadData(templateEngine.evalString(bean, paramName), "text/html", "utf-8");
                    } else if (view instanceof UploadImagesView) {
                        UploadImagesView imgs = (UploadImagesView) view;
                        imgs.setSrcs(templateEngine.evalString(bean, paramName));
                    } else if (view instanceof UploadImageView) {
                        UploadImageView img = (UploadImageView) view;
                        img.setSrc(templateEngine.evalString(bean, paramName));
                    } else if (view instanceof RatingBar) {

                        RatingBar rb = (RatingBar) view;
                        try {
                            // A value that does not parse as a float leaves the rating unchanged
                            // and only prints the error.
                            rb.setRating(Float.parseFloat(templateEngine.evalString(bean, paramName)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        super.renderView(view, bean, paramName);
                    }
                }
            };
        }
        return viewRender;
    }

    /**
     * A PlatformService with no link opens the service list carrying the serialized service; one
     * with a link goes to handleUrl; any other object opens the plain service list. The result is
     * true in all cases.
     */
    public boolean handlePlatformService(Object service) {

        if (service instanceof PlatformService) {

            PlatformService s = (PlatformService) service;

            if (StrUtils.isNullOrEmpty(s.link)) {
                Intent it = new Intent(this, ServiceListActivity.class);
                it.putExtra("object", StrUtils.Obj2Str(service));
                startActivity(it);
            } else {
                handleUrl(s.link);
            }
        } else {
            Intent it = new Intent(this, ServiceListActivity.class);
            startActivity(it);
        }

        return true;
    }

    /**
     * The row's tag carries the driver so clkDriverItem can read it when the row is tapped.
     */
    public View renderDriverItem(View view, Driver driver) {

        view.setTag(driver);
        getViewRender().renderView(view, driver);
        view.setClickable(true);
        view.setOnClickListener(clkDriverItem);

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_stars);

        if (ll != null) {

            // Clearing first matters for reused row views, which would otherwise keep stars from
            // their previous driver.
            ll.removeAllViews();

            // Rounds half up: a rating of 3.5 draws 4 stars, 3.4 draws 3, and a rating below 0.5
            // draws none.
            int count = (int) (driver.star + 0.5d);

            // One layout params object is shared by all stars, giving each a square of the
            // star_icon2 dimension.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.star_icon2), getResources().getDimensionPixelSize(R.dimen.star_icon2));

            for (int i = 0; i < count && count > 0; i++) {

                ImageView iv = new ImageView(this);

                iv.setLayoutParams(lp);

                iv.setImageDrawable(getResources().getDrawable(R.mipmap.v2_im_star));

                ll.addView(iv);
            }

        }

        return view;
    }

    public View renderUserItem(View view, User user) {

        view.setTag(user);
        getViewRender().renderView(view, user);
        view.setClickable(true);
        view.setOnClickListener(clkUserItem);

        return view;
    }

    public void gotoUserDetail(String id) {
        Intent it = new Intent(this, UserDetailActivity.class);
        it.putExtra("id", id);
        startActivity(it);

    }

    /**
     * Two click targets are wired: the row opens the info detail, and the btn_go view, when
     * present, opens the same detail with the "takebid" parameter.
     */
    public View renderDeliveryInfoItem(View view, DeliveryInfo info) {

        view.setTag(info);

        getViewRender().renderView(view, info);
        view.setClickable(true);
        view.setOnClickListener(clkDeliveryItem);

        if (view.findViewById(R.id.btn_go) != null) {

            view.findViewById(R.id.btn_go).setTag(info);

            view.findViewById(R.id.btn_go).setOnClickListener(goInfoAction);

            // A pricetype of 0 shows the grab label or image; every other value shows the bid
            // variant.
            if (view.findViewById(R.id.btn_go) instanceof Button) {
                ((Button) view.findViewById(R.id.btn_go)).setText(info.pricetype == 0 ? R.string.grab : R.string.bid);
            } else if (view.findViewById(R.id.btn_go) instanceof ImageView) {
                ((ImageView) view.findViewById(R.id.btn_go)).setImageDrawable(getResources().getDrawable(info.pricetype == 0 ? R.mipmap.v2_btn_qd : R.mipmap.v2_btn_jj));
            }
        }

        return view;

    }

    /**
     * The row click goes to goOrderAction, which opens the order detail with the "takebid"
     * parameter.
     */
    public View renderDeliveryOrderItem(View view, DeliveryOrder order) {

        view.setTag(order);

        getViewRender().renderView(view, order);
        view.setClickable(true);
        view.setOnClickListener(goOrderAction);

        return view;

    }

    /**
     * Every listener below checks the tag's type first, so a view tagged with something else is
     * ignored; ids are passed on as strings.
     */
    private OnClickListener clkDeliveryItem = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getTag() instanceof DeliveryInfo) {

                DeliveryInfo info = (DeliveryInfo) v.getTag();

                Intent it = new Intent(BaseActivity.this, DeliveryInfoDetailActivity.class);

                it.putExtra("id", info.id + "");
                startActivity(it);
            }
        }
    };

    private OnClickListener goInfoAction = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getTag() instanceof DeliveryInfo) {

                DeliveryInfo info = (DeliveryInfo) v.getTag();

                Intent it = new Intent(BaseActivity.this, DeliveryInfoDetailActivity.class);
                it.putExtra("id", info.id + "");
                it.putExtra("param", "takebid");
                startActivity(it);
            }
        }
    };

    /**
     * Opens the detail of the driver's user account, so driver.user must be set on each rendered
     * driver.
     */
    private OnClickListener clkDriverItem = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getTag() instanceof Driver) {

                Driver driver = (Driver) v.getTag();
                gotoUserDetail(driver.user.id + "");
            }
        }
    };

    private OnClickListener clkUserItem = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getTag() instanceof User) {

                User user = (User) v.getTag();
                Intent it = new Intent(BaseActivity.this, UserDetailActivity.class);
                it.putExtra("id", user.id + "");
                // Request code CODE_EDIT is not handled in onActivityResult here, so its result goes to
                // the superclass.
                startActivityForResult(it, Tags.CODE_EDIT);
            }
        }
    };

    private OnClickListener goOrderAction = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getTag() instanceof DeliveryOrder) {

                DeliveryOrder order = (DeliveryOrder) v.getTag();

                Intent it = new Intent(BaseActivity.this, DeliveryOrderDetailActivity.class);
                it.putExtra("id", order.id + "");
                it.putExtra("param", "takebid");
                startActivity(it);
            }
        }
    };

    /**
     * An empty array opens nothing; cur is passed on as the starting index without a range check
     * here.
     */
    public void goPhotosView(String[] imgs, int cur) {

        if (imgs.length > 0) {

            Intent it = new Intent(this, PhotoViewActivity.class);
            it.putExtra("URLS", imgs);
            it.putExtra("CUR", cur);
            startActivity(it);
        }
    }

    public boolean handleUrl(String url) {

        return handleUrl(url, false);
    }

    /**
     * Routing is left to the Application; noLogin is passed through unchanged and is false for the
     * one-argument form.
     */
    public boolean handleUrl(String url, boolean noLogin) {

        return getBaseApplication().handleUrl(url, noLogin);
    }

    //EdittextDialog弹出层编辑结束后的回调
    public interface ValueEditDialogHandler {
        void whenEditEnd(double value);
    }

    /**
     * A value of 0 leaves the field empty instead of showing "0.0"; the handler receives the
     * parsed number only on OK, and text that does not parse skips the handler and just prints the
     * error.
     */
    public void showValueEditDialog(final int titleId, int messageId, final double value, final ValueEditDialogHandler handler) {
        final EditText et_price = new EditText(this);
        et_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (value != 0) {
            et_price.setText("" + value);
        }
        createMessageDialog(getString(titleId), et_price, getString(R.string.ok), getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        double price = value;
                        try {
                            price = Double.parseDouble(et_price.getText().toString());
                            if (handler != null) handler.whenEditEnd(price);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null, null).show();
    }

    public Dialog showThreeButtonsDialog(int titleId, int messageId, int posid, int neuid, int necid, DialogInterface.OnClickListener pocl, DialogInterface.OnClickListener neucl, DialogInterface.OnClickListener necl) {
        return showThreeButtonsDialog(getResources().getString(titleId), getResources().getString(messageId), posid, neuid, necid, pocl, neucl, necl);
    }

    /**
     * The dialog is already shown when returned, so callers use the result only to dismiss it or
     * change it later.
     */
    public Dialog showThreeButtonsDialog(String title, String message, int posid, int neuid, int necid, DialogInterface.OnClickListener pocl, DialogInterface.OnClickListener neucl, DialogInterface.OnClickListener necl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.logo);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(posid, pocl);
        builder.setNeutralButton(neuid, neucl);
        builder.setNegativeButton(necid, necl);
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * A stored address whose country id is 1, or no stored address, gives a Baidu map; any other
     * country gives a Google map.
     */
    public BaseMapWraper buildMapWraper() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        BaseMapWraper mapWraper;
        Address address = getLocalStore().address;
        if (address != null && address.country.id != 1) {
            MapView mapView = new MapView(this);
            mapWraper = new GoogleMapWraper(mapView, this);
            mapView.setLayoutParams(lp);
        } else {
            com.baidu.mapapi.map.MapView mapView = new com.baidu.mapapi.map.MapView(this);
            mapWraper = new BaiduMapWraper(mapView, this);
            mapView.setLayoutParams(lp);
        }
        // Every new map starts centred on its wrapper's default latitude, longitude and zoom.
        mapWraper.setCenter(mapWraper.getDefualtLatitude(), mapWraper.getDefualtLongitude(), mapWraper.getDefaultZoom());
        return mapWraper;
    }

    /**
     * Each call starts its own Timer; delay and period are in milliseconds, and the timer is added
     * to the list that onDestroy cancels.
     */
    public Timer addTimeTask(final Callable handler, long delay, long period) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread through safeCall rather than calling the
                // handler directly.
                safeCall(handler);
            }
        }, delay, period);
        if (timers == null)
            timers = new ArrayList<Timer>();
        timers.add(timer);
        return timer;
    }

    protected void setStatusBarColor(int colorResId){
        // Below Lollipop the window API for a status bar colour does not exist, so the call does
        // nothing there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = this.getWindow();
            //取消設置透明狀態欄,使 ContentView 內容不再覆蓋狀態欄
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //需要設置這個 flag 才能調用 setStatusBarColor 來設置狀態欄顏色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //設置狀態欄顏色
            window.setStatusBarColor(getResources().getColor(colorResId));
        }

    }

}
