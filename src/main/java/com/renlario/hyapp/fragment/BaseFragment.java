package com.renlario.hyapp.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.net.RequestContext;
import com.sin.android.sinlibs.tagtemplate.ViewRender;

/**
 * Base of every fragment: BaseActivity's helpers, with the views looked up in rootView.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    protected View rootView = null;

    /**
     * Field initialisers of subclasses run before the fragment is attached; the host is then the
     * activity being built, which BaseActivity already holds as the current one.
     */
    public BaseActivity getBaseActivity() {
        return getActivity() != null ? (BaseActivity) getActivity() : BaseActivity.getCurActivity();
    }

    public RequestContext getRequestContext() {
        return getBaseActivity().getRequestContext();
    }

    public ViewWarp getRootViewWarp() {
        return new ViewWarp(rootView, getBaseActivity());
    }

    public ViewRender getViewRender() {
        return getBaseActivity().getViewRender();
    }

    public User getUser() {
        return getBaseActivity().getUser_2();
    }

    public void showOperating() {
        getBaseActivity().showOperating();
    }

    public void hideOperating() {
        getBaseActivity().hideOperating();
    }

    /**
     * As BaseActivity.listenViews: a missing id shows a toast with the numeric id.
     */
    protected void listenViews(int... ids) {
        for (int id : ids) {
            View v = rootView.findViewById(id);
            if (v == null) {
                getBaseActivity().safeToast("no id of " + id);
            } else {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Unhandled clicks go to the activity, so the header's back icon closes it.
     */
    @Override
    public void onClick(View v) {
        getBaseActivity().onClick(v);
    }

    public void onRefresh(boolean refresh) {
    }

    /**
     * Every visibility change reaches the two-argument form.
     */
    public void whenVisibilityChanged(boolean visible) {
        whenVisibilityChanged(visible, false);
    }

    public void whenVisibilityChanged(boolean visible, boolean firstTime) {
    }

    /**
     * false means the fragment used the back press itself.
     */
    public boolean whenBack() {
        return true;
    }

    public BaseFragment setTitle(int stringResId) {
        TextView title = rootView != null ? (TextView) rootView.findViewById(R.id.tv_head_title) : null;
        if (title != null) {
            title.setText(stringResId);
        }
        return this;
    }

    /**
     * As BaseActivity.initHead, inside rootView: 0 hides an icon (INVISIBLE).
     */
    protected void initHead(int left, int right) {
        int[] ids = new int[]{R.id.ib_head_left, R.id.ib_head_right};
        int[] images = new int[]{left, right};
        for (int i = 0; i < ids.length; i++) {
            ImageView iv = (ImageView) rootView.findViewById(ids[i]);
            if (iv != null) {
                iv.setVisibility(images[i] != 0 ? View.VISIBLE : View.INVISIBLE);
                if (images[i] != 0) {
                    iv.setImageResource(images[i]);
                }
                iv.setOnClickListener(this);
            }
        }
    }
}
