/*
 * Builds a two-button consent dialog in code and records the user's answer. The static setters
 * only store values. peer_dialog reads them when it builds a dialog, so they must be called before
 * init to affect it. init reads conf and either quietly starts the service again or builds and
 * shows the dialog, keeping it in s_dialog. Each button's click handler dismisses the dialog and
 * passes its fixed answer to answer, which writes conf and then starts or stops svc.
 */
package io.pelbenor.vpn_api;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The library's entry point for the host app: set the look of the consent dialog, then call init
 * from an activity. On first use (or when asked to) init shows the dialog of the peer option; the
 * answer is kept in conf (NON_FIRST_RUN: answered, HOLA_ON: agreed to be a peer). A yes starts the
 * peer service, a no stops it; once answered, later calls only start the service if the answer was
 * yes.
 */
public class api
{
    /**
     * PEER1 is the only value, and s_dialog_type is read only in init's log line, so every dialog
     * has the same layout.
     */
    public enum DIALOG_TYPE { PEER1 }

    /** Text of the button that takes the peer option. */
    public enum BTN_PEER_TXT
    {
        PREMUIM("Premium");
        final String m_text;
        BTN_PEER_TXT(String text) { m_text = text; }
    }

    /** Text of the button that declines it. */
    public enum BTN_NOT_PEER_TXT
    {
        LIMITED("Limited");
        final String m_text;
        BTN_NOT_PEER_TXT(String text) { m_text = text; }
    }

    /**
     * These statics are shared by every init call in the process and are read by peer_dialog each
     * time it builds a dialog.
     */
    private static DIALOG_TYPE s_dialog_type = DIALOG_TYPE.PEER1;
    private static BTN_PEER_TXT s_btn_peer_txt = BTN_PEER_TXT.PREMUIM;
    private static BTN_NOT_PEER_TXT s_btn_not_peer_txt = BTN_NOT_PEER_TXT.LIMITED;
    /**
     * Stays null unless set_tos_link is called; while it is null, no terms link row is added to
     * the dialog.
     */
    private static String s_tos_link;
    /**
     * ARGB colour ints, passed directly to setBackgroundColor of the upper and lower parts of the
     * dialog.
     */
    private static int s_top_background = Color.DKGRAY;
    private static int s_bottom_background = Color.DKGRAY;
    /**
     * The last dialog shown; init uses it to avoid opening a second one over a dialog still
     * showing for the same activity.
     */
    private static Dialog s_dialog;

    public static void set_dialog_type(DIALOG_TYPE type) { s_dialog_type = type; }
    public static void set_btn_peer_txt(BTN_PEER_TXT txt) { s_btn_peer_txt = txt; }
    public static void set_btn_not_peer_txt(BTN_NOT_PEER_TXT txt) { s_btn_not_peer_txt = txt; }
    public static void set_tos_link(String link) { s_tos_link = link; }
    public static void set_top_background(int color) { s_top_background = color; }
    public static void set_bottom_background(int color) { s_bottom_background = color; }

    /**
     * Passes through util._zerr's result, which is -1 for levels 0-3 and 0 otherwise; the callers
     * here ignore it.
     */
    private static int zerr(int level, String msg) { return util._zerr("api", level, msg); }

    /**
     * force_dialog shows the dialog even when the user has answered it before.
     */
    public static void init(Activity activity, boolean force_dialog)
    {
        conf conf = new conf(activity);
        // Written only while it still reads 0, so later calls keep the time of the first call.
        if (conf.get_long(conf.FIRST_RUN_TS)==0)
            conf.set(conf.FIRST_RUN_TS, System.currentTimeMillis());
        // Once answered, and unless forced, no dialog is shown; a stored no leaves the service
        // untouched here rather than stopping it.
        if (conf.get_bool(conf.NON_FIRST_RUN) && !force_dialog)
        {
            if (conf.get_bool(conf.HOLA_ON))
                svc.start(activity);
            return;
        }
        // Guards against repeated calls, such as init from every onResume, stacking dialogs on one
        // activity while one is open.
        if (s_dialog!=null && s_dialog.isShowing() && s_dialog.getOwnerActivity()==activity)
            return;
        zerr(5, "showing the "+s_dialog_type+" dialog");
        s_dialog = peer_dialog(activity, conf);
        s_dialog.show();
    }

    /**
     * Writes both flags before touching the service, because svc.onStartCommand reads HOLA_ON and
     * stops itself when it is false.
     */
    private static void answer(Activity activity, conf conf, boolean peer)
    {
        zerr(5, peer ? "user agreed to be a peer" : "user declined to be a peer");
        conf.set(conf.NON_FIRST_RUN, true);
        conf.set(conf.HOLA_ON, peer);
        if (peer)
            svc.start(activity);
        else
            svc.stop(activity);
    }

    private static Dialog peer_dialog(final Activity activity, final conf conf)
    {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close the dialog, so it closes only through a button, which
        // always stores an answer.
        dialog.setCancelable(false);
        // Converts 16 dp to pixels; for example, density 2.0 gives pad 32 px and half-pads of 16
        // px.
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = (int)(16*dp);
        String app_name = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(activity);
        top.setId(R.id.top);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(s_top_background);
        top.setPadding(pad, pad, pad, pad);
        TextView name = text(activity, app_name, 22);
        name.setId(R.id.app_name);
        top.addView(name);
        TextView msg = text(activity, "Use "+app_name+" for free by being a peer: while your device is idle,"
            +" on Wi-Fi or within set limits on mobile data, it shares a little of its network"
            +" connection with the VPN network. You can change this at any time.", 15);
        msg.setId(R.id.peer_txt);
        msg.setPadding(0, pad/2, 0, 0);
        top.addView(msg);
        // The link row exists only when a link was set before the dialog was built.
        if (s_tos_link!=null)
        {
            SpannableString tos = new SpannableString("Terms of service");
            tos.setSpan(new UnderlineSpan(), 0, tos.length(), 0);
            TextView link = text(activity, "", 14);
            link.setText(tos);
            link.setPadding(0, pad/2, 0, 0);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reads s_tos_link at click time; if no app can open the URI, the failure is
                    // logged at error level and the dialog stays open.
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s_tos_link))); }
                    catch (ActivityNotFoundException e) { zerr(3, "no browser for "+s_tos_link); }
                }
            });
            top.addView(link);
        }
        root.addView(top);

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setId(R.id.btns_wrap);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        bottom.setBackgroundColor(s_bottom_background);
        bottom.setPadding(pad/2, pad/2, pad/2, pad/2);
        // Zero width with weight 1 splits the row equally between the buttons, with decline on the
        // left and accept on the right.
        bottom.addView(button(activity, dialog, conf, R.id.btn_not_peer, s_btn_not_peer_txt.m_text, false),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(button(activity, dialog, conf, R.id.btn_peer, s_btn_peer_txt.m_text, true),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bottom);

        dialog.setContentView(root);
        return dialog;
    }

    /**
     * Sizes are in sp, the default unit of setTextSize; the text is white to stand out on the
     * default dark gray backgrounds.
     */
    private static TextView text(Activity activity, String s, int sp)
    {
        TextView v = new TextView(activity);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(Color.WHITE);
        return v;
    }

    private static Button button(final Activity activity, final Dialog dialog, final conf conf, int id,
        String label, final boolean peer)
    {
        Button b = new Button(activity);
        b.setId(id);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Closes the dialog first, then stores the answer and starts or stops the service
                // for this button's fixed choice.
                dialog.dismiss();
                answer(activity, conf, peer);
            }
        });
        return b;
    }
}
