/*
 * Builds the overlay control panel. It has a home screen, made of an ObservationView and a column
 * of buttons, and a slide-in sheet that shows one named page at a time. showPage records the
 * previous page on a back stack, sizes the window and calls render. render clears the sheet body
 * and rebuilds it for the current page, then tick writes live values into the views that render
 * kept. The panel shares state with its ColonyService host: the engine, the online session and
 * ledger, and the static Updater fields. It also changes the overlay window's layout params, both
 * to allow keyboard input and to enlarge the window for the trend page.
 */
package cn.bratalin.tinyant;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance fills the overlay window described by the given layer, and every size inside it is
 * expressed in 360-unit-wide design units.
 */
final class ControlPanel extends FrameLayout
{
    final ColonyService host;
    final ColonyService.Layer layer;
    /**
     * Pixels per design unit, derived from the window width at construction; px multiplies by it.
     */
    final float scale;
    /**
     * Window size at construction, restored whenever the enlarged trend layout is left.
     */
    final int normalWidth,normalHeight;
    /**
     * expanded is true while the window has the enlarged trend size; compactX and compactY hold
     * the window position to return to when it shrinks again.
     */
    boolean expanded;int compactX,compactY;
    final ObservationView overview;
    final PanelHeader header;
    final ScrollView homeScroll;
    final LinearLayout sheet,bar;
    final TextView title;
    final ScrollView scroll;
    final LinearLayout body;
    /**
     * Only non-null while the trend page is built; resetBody and collapse dispose it.
     */
    TrendDetailView trendDetail;
    Button pauseButton,boostButton,updateButton;
    /**
     * Stack of earlier page names; page is the page on screen, and the empty string means the
     * sheet is hidden and the home screen shows.
     */
    final ArrayDeque<String>back=new ArrayDeque<>();
    /**
     * Buttons that need the online session idle; cleared on every rebuild and re-enabled or
     * disabled by tick.
     */
    final ArrayList<Button>networkButtons=new ArrayList<>();
    /**
     * target, mode and draftId outlive rebuilds so the gift and lobby fields refill with what the
     * user chose; lastEvents is the ledger's events text seen at the last events render, for
     * change detection.
     */
    String page="",target="",draftId="",confirmText="",lastEvents="";
    /**
     * confirmed is the action run by the confirm page. lastOnline holds the online view object
     * seen at the last lobby or ranks render and is compared by reference. The view references
     * point into the current page and are nulled by resetBody.
     */
    Runnable confirmed;JSONObject lastOnline;TextView status,updateDetail,updateNotes,live;ProgressBar progress;
    /**
     * wasConfigured records whether the session was configured at the last lobby render. mode
     * picks the gift form: 0 or 1 give with the give call, 2 asks. strategy is the working copy
     * edited by the sliders.
     */
    boolean wasConfigured;int mode=0;int[]strategy;

    /**
     * Builds both screens once; later navigation only rebuilds the sheet body. Example: a window
     * 720 px wide gives scale 2, so px(80) is 160 px.
     */
    ControlPanel(Context c,ColonyService h,ColonyService.Layer l)
    {
        super(c);
        host=h;layer=l;scale=l.lp.width/360f;setClipChildren(true);setFocusableInTouchMode(true);normalWidth=l.lp.width;normalHeight=l.lp.height;
        // The header is added first and spans the whole view, so the home scroll and the sheet are
        // drawn over it; their 80-unit top margin leaves its top band visible.
        overview=new ObservationView(c,h,l);header=new PanelHeader(this);addView(header,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // Top and bottom margins keep the scrolling home content off the header band and the
        // bottom edge.
        homeScroll=new ScrollView(c);homeScroll.setFillViewport(true);homeScroll.setClipToPadding(true);LayoutParams homeParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);homeParams.topMargin=px(80);homeParams.bottomMargin=px(20);addView(homeScroll,homeParams);
        LinearLayout home=new LinearLayout(c);home.setOrientation(LinearLayout.VERTICAL);homeScroll.addView(home);
        home.addView(overview,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(466)));
        LinearLayout panel=new LinearLayout(c);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(px(27),px(4),px(27),px(14));home.addView(panel);
        TextView hint=label("\u63a7\u5236\u9762\u677f \u00b7 \u4e0a\u4e0b\u6ed1\u52a8\u67e5\u770b",12,Art.MUTED,true);hint.setPadding(0,0,0,px(10));panel.addView(hint);
        homeButton(panel,"\u6295\u5582\u4e0e\u6d3b\u8dc3  \u203a",()->showPage("feed"));pauseButton=homeButton(panel,"\u6682\u505c\u4e00\u4e0b",()->{host.act(3);tick();});
        boostButton=homeButton(panel,"\u6d3b\u8dc3\u4e00\u4e0b \u00b7 +20\u79d2",()->{host.act(12);tick();});homeButton(panel,"\u63a7\u5236\u83dc\u5355 \u00b7 \u7b56\u7565\u3001\u5f62\u8c61\u4e0e\u653b\u7565  \u203a",()->showPage("menu"));
        homeButton(panel,"\u8054\u7f51\u5927\u5385 \u00b7 \u8d60\u9001\u4e0e\u6c42\u52a9  \u203a",()->showPage("lobby"));homeButton(panel,"\u642c\u5bb6 \u00b7 \u5de2\u7a74\u5207\u6362\u5230\u4e0b\u4e00\u5c4f",()->host.cycleNest());homeButton(panel,"\u68c0\u67e5\u66f4\u65b0  \u203a",()->showPage("update"));
        // The sheet stays hidden until showPage; its 324 by 458 size is replaced by resizeTrend
        // whenever the window size changes.
        sheet=new LinearLayout(c);sheet.setOrientation(LinearLayout.VERTICAL);sheet.setBackground(background(0xfff8faf4,19));sheet.setElevation(0);LayoutParams sheetParams=new LayoutParams(px(324),px(458));sheetParams.leftMargin=px(18);sheetParams.topMargin=px(80);addView(sheet,sheetParams);sheet.setVisibility(GONE);
        bar=new LinearLayout(c);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(px(8),px(4),px(8),px(4));sheet.addView(bar,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(47)));
        bar.addView(makeButton("\u2039 \u8fd4\u56de",this::back),new LinearLayout.LayoutParams(px(69),px(36)));
        title=label("",15,Art.INK,true);title.setGravity(Gravity.CENTER);bar.addView(title,new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        bar.addView(makeButton("\u6536\u8d77",this::collapse),new LinearLayout.LayoutParams(px(53),px(36)));
        // body is the container every page writes into; the scroll view gives it the space left
        // under the 47-unit bar.
        scroll=new ScrollView(c);scroll.setFillViewport(true);sheet.addView(scroll,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0,1));body=new LinearLayout(c);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(px(12),px(4),px(12),px(12));scroll.addView(body);
    }

    /**
     * Rounds to whole pixels and never returns less than 1, so even px(0) yields 1. Example: scale
     * 0.5 and v = 3 gives round(1.5) = 2.
     */
    int px(float v){return Math.max(1,Math.round(v*scale));}
    GradientDrawable background(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(px(radius));return d;}
    /**
     * Text size is set in raw pixels from design units, so it follows the panel's scale rather
     * than the system font size.
     */
    TextView label(String s,int size,int color,boolean bold){TextView t=new TextView(getContext());t.setText(s);t.setTextColor(color);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(size));t.setLineSpacing(px(3),1);if(bold)t.setTypeface(null,Typeface.BOLD);return t;}
    /**
     * Appends to body, so it is only meaningful while a page is being rendered.
     */
    TextView text(String s){TextView t=label(s,12,Art.MUTED,false);t.setPadding(px(3),px(6),px(3),px(7));body.addView(t);return t;}
    /**
     * A rounded card with a bold lead line and a detail paragraph, appended to body with a gap
     * below it.
     */
    void card(String lead,String detail){LinearLayout card=new LinearLayout(getContext());card.setOrientation(LinearLayout.VERTICAL);card.setPadding(px(12),px(12),px(12),px(12));card.setBackground(background(0xffedf2e6,14));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);params.bottomMargin=px(9);body.addView(card,params);card.addView(label(lead,14,Art.GREEN,true));TextView info=label(detail,12,Art.INK,false);info.setPadding(0,px(6),0,0);card.addView(info);}

    /**
     * Shared styling for every button. Minimum sizes are cleared so the layout params passed by
     * the caller decide the size.
     */
    Button makeButton(String text,Runnable action)
    {
        Button b=new Button(getContext());b.setAllCaps(false);b.setText(text);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(12));b.setTextColor(Art.GREEN);b.setBackground(background(0xffe4ecd9,11));b.setMinHeight(0);b.setMinimumHeight(0);b.setMinWidth(0);b.setPadding(px(6),0,px(6),0);b.setOnClickListener(v->action.run());return b;
    }

    /**
     * Full-width body button; homeButton does the same for the home column passed in.
     */
    Button button(String text,Runnable action){Button b=makeButton(text,action);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(43));params.bottomMargin=px(8);body.addView(b,params);return b;}
    Button homeButton(LinearLayout parent,String text,Runnable action){Button b=makeButton(text,action);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(44));params.bottomMargin=px(9);parent.addView(b,params);return b;}
    /**
     * Starts enabled only when a session exists and is not busy; tick keeps that state current
     * afterwards.
     */
    void netButton(String text,Runnable action){Button b=button(text,action);networkButtons.add(b);b.setEnabled(host.online!=null&&!host.online.busy);}

    /**
     * The window is normally not focusable. On the first touch the listener makes it focusable,
     * takes focus and posts the keyboard request so it runs after focus is applied. It returns
     * false so the EditText still handles the touch itself.
     */
    EditText field(String hint,String value,boolean numeric)
    {
        EditText edit=new EditText(getContext());edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(14));edit.setTextColor(Art.INK);edit.setHintTextColor(Art.MUTED);edit.setSingleLine();edit.setHint(hint);edit.setText(value);edit.setInputType(numeric?android.text.InputType.TYPE_CLASS_NUMBER:android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);edit.setSelectAllOnFocus(true);edit.setPadding(px(10),px(6),px(10),px(6));edit.setBackground(background(0xffeff2e9,10));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(44));params.bottomMargin=px(9);body.addView(edit,params);edit.setOnTouchListener((v,event)->{if(event.getActionMasked()==android.view.MotionEvent.ACTION_DOWN){enableInput();edit.requestFocus();edit.post(()->getContext().getSystemService(InputMethodManager.class).showSoftInput(edit,InputMethodManager.SHOW_IMPLICIT));}return false;});return edit;
    }

    /**
     * Only touches the window when the flag is set, which avoids needless layout updates.
     * ADJUST_NOTHING keeps the keyboard from resizing the overlay.
     */
    void enableInput(){if((layer.lp.flags&WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)!=0){layer.lp.flags&=~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;layer.lp.softInputMode=WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;layer.wm.updateViewLayout(this,layer.lp);}}
    /**
     * Hides the keyboard and makes the window non-focusable again. The layout update is skipped
     * when the view is detached, because updateViewLayout needs an attached view.
     */
    void endInput(){getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(),0);clearFocus();layer.lp.flags|=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;if(isAttachedToWindow())layer.wm.updateViewLayout(this,layer.lp);}
    /**
     * Back key events are consumed on both down and up, but only the up event navigates, so one
     * press moves back exactly one page.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){if(event.getAction()==KeyEvent.ACTION_UP)back();return true;}return super.dispatchKeyEvent(event);}

    void showPage(String next)
    {
        // Reopening the current page pushes nothing, so the stack holds no duplicate next to the
        // top. Only a real move to the strategy page reloads the engine's strategy. Returning to
        // it with back keeps the slider edits.
        if(!page.equals(next)){if(!page.isEmpty())back.push(page);page=next;if(next.equals("strategy"))strategy=host.engine.strategy();}
        // Each page change closes the keyboard and restores the non-focusable window before the
        // new views are built.
        endInput();
        resizeTrend(next.equals("trend"));
        // The home screen is made invisible, not removed, so its layout stays intact. Any running
        // slide is cancelled before the sheet restarts 22 units to the right at 65% opacity.
        homeScroll.setVisibility(INVISIBLE);render();sheet.setVisibility(VISIBLE);sheet.animate().cancel();sheet.setTranslationX(px(22));sheet.setAlpha(.65f);sheet.animate().translationX(0).alpha(1).setDuration(170).start();
        // Runs after render so lobbyVisible sees the sheet shown. Opening the update page starts a
        // fresh check each time.
        if(lobbyVisible()&&host.online!=null)host.online.foreground();if(next.equals("update")){Updater.init(host);Updater.checkNow();}
    }

    /**
     * Pops without pushing. Example: home to menu, then lobby, then gift leaves menu and lobby on
     * the stack; back shows lobby, then menu, then collapses.
     */
    void back(){if(back.isEmpty())collapse();else{endInput();page=back.pop();resizeTrend(page.equals("trend"));render();}}
    /**
     * Returns to the home screen. It drops the whole history and the trend view, restores the
     * compact window, and tick then refreshes the home labels.
     */
    void collapse(){endInput();page="";back.clear();if(trendDetail!=null)trendDetail.dispose();resizeTrend(false);sheet.animate().cancel();sheet.setVisibility(GONE);homeScroll.setVisibility(VISIBLE);tick();}

    /**
     * Switches the window between its normal size and a larger centred size for the trend page.
     * The sheet is resized to match.
     */
    void resizeTrend(boolean wanted)
    {
        // No-op when already in the wanted state, so compactX and compactY are not overwritten by
        // the enlarged position.
        if(expanded==wanted)return;expanded=wanted;
        if(wanted)
        {
            // The width is the smaller of 760 units and the pane width less 24, but never below
            // the normal width; the height works the same way. Example at scale 1 with pane width
            // 600: min(760, 576) = 576, so x = (600 - 576) / 2 = 12.
            compactX=layer.lp.x;compactY=layer.lp.y;layer.lp.width=Math.max(normalWidth,Math.min(px(760),layer.pane.w-px(24)));layer.lp.height=Math.max(normalHeight,Math.min(px(680),layer.pane.h-px(32)));layer.lp.x=(layer.pane.w-layer.lp.width)/2;layer.lp.y=(layer.pane.h-layer.lp.height)/2;
        }
        else{layer.lp.width=normalWidth;layer.lp.height=normalHeight;layer.lp.x=compactX;layer.lp.y=compactY;}
        // The sheet keeps an 18-unit margin on each side and the 80-unit top plus 20-unit bottom
        // band inside the window.
        LayoutParams sheetLayout=(LayoutParams)sheet.getLayoutParams();sheetLayout.width=layer.lp.width-px(36);sheetLayout.height=layer.lp.height-px(100);sheet.setLayoutParams(sheetLayout);
        if(isAttachedToWindow())layer.wm.updateViewLayout(this,layer.lp);header.invalidate();
    }
    /**
     * True only while the panel is on screen and one of the four online pages is open.
     */
    boolean lobbyVisible(){return isShown()&&(page.equals("lobby")||page.equals("gift")||page.equals("events")||page.equals("ranks"));}
    /**
     * Stores the prompt and the action, then opens the generic confirm page on top of the current
     * page.
     */
    void confirm(String text,Runnable action){confirmText=text;confirmed=action;showPage("confirm");}

    /**
     * Nulls every page-specific view reference, so tick never writes into views removed from body.
     */
    void resetBody(){if(trendDetail!=null)trendDetail.dispose();trendDetail=null;body.removeAllViews();networkButtons.clear();updateNotes=null;updateDetail=null;live=null;status=null;progress=null;updateButton=null;}

    void render()
    {
        // Each rebuild starts at the top; tick restores the scroll position itself when it
        // rebuilds for changed data.
        resetBody();scroll.scrollTo(0,0);
        switch(page)
        {
            // Any unknown name, including the empty string, hides the sheet.
            default: collapse();break;
            case "menu":title.setText("\u63a7\u5236\u83dc\u5355");card("\u8fd9\u4e00\u5c0f\u7247\u5bb6\u56ed","\u517b\u6210\u3001\u6295\u5582\u548c\u4e92\u52a9\uff0c\u90fd\u5728\u89c2\u5bdf\u9762\u677f\u4e2d\u5b8c\u6210\u3002\u9876\u90e8\u53ef\u62d6\u52a8\u9762\u677f\uff0c\u53f3\u4e0a\u89d2\u9690\u85cf\u6574\u4e2a\u9762\u677f\u3002");button("\u6295\u5582\u4e0e\u6d3b\u8dc3  \u203a",()->showPage("feed"));button("\u96c6\u4f53\u9020\u578b \u00b7 \u53ec\u96c6\u4f19\u4f34  \u203a",()->showPage("formation"));button("\u517b\u6210\u7b56\u7565  \u203a",()->showPage("strategy"));button("\u8054\u7f51\u5927\u5385 \u00b7 \u8d60\u9001\u4e0e\u6c42\u52a9  \u203a",()->showPage("lobby"));button("\u8682\u8681\u5f62\u8c61  \u203a",()->showPage("appearance"));button("\u672c\u5730\u751f\u5b58\u699c  \u203a",()->showPage("history"));button("\u600e\u4e48\u73a9 \u00b7 \u517b\u7fa4\u653b\u7565  \u203a",()->showPage("guide"));button("\u6d41\u7545\u5ea6\u4e0e\u96c6\u4f53\u6d3b\u52a8  \u203a",()->showPage("performance"));button("\u5c4f\u5e55\u4e0e\u6446\u653e  \u203a",()->showPage("settings"));button("\u7248\u672c\u66f4\u65b0 \u00b7 V1.7.6",()->showPage("update"));button("\u6536\u8d77\u8681\u7fa4\u5e76\u9000\u51fa",()->confirm("\u4fdd\u5b58\u5f53\u524d\u8681\u7fa4\u5e76\u9000\u51fa\uff0c\u4e0b\u6b21\u6253\u5f00\u7ee7\u7eed\u3002",host::stopSelf));break;
            case "update":update();break;
            case "guide":title.setText("\u600e\u4e48\u73a9");ColonyGuide.cards(getContext(),body);break;
            case "trend":trend();break;
            case "formation":title.setText("\u96c6\u4f53\u9020\u578b");live=text("");button("\u53ec\u96c6\u4e00\u6b21\u9020\u578b",this::callFormation);card("\u8ba9\u4f19\u4f34\u4eec\u4e00\u8d77\u73a9\u4e00\u4f1a\u513f","\u8d85\u8fc7500\u53ea\u540e\u89e3\u9501\u3002\u50a8\u7cae\u81f3\u5c1160%\u3001\u5065\u5eb7\u7a7a\u95f2\u6210\u5458\u8db3\u591f\u65f6\uff0c\u53ef\u4ee5\u4e3b\u52a8\u53ec\u96c6\uff0c\u4e5f\u4f1a\u6bcf20\u201335\u79d2\u81ea\u52a8\u5c1d\u8bd5\u7ec4\u7ec7\u3002100\u79cd\u5f62\u6001\u8f6e\u6362\uff0c\u5148\u5728\u53ef\u89c1\u533a\u57df\u96c6\u5408\uff0c\u6d3b\u52a830\u201360\u79d2\u518d\u6563\u5f00\uff1b\u6700\u591a\u4e24\u7ec4\uff0c\u7f3a\u7cae\u65f6\u4f18\u5148\u56de\u53bb\u5de5\u4f5c\u3002");break;
            case "history":history();break;
            case "appearance":appearance();break;
            case "settings":settings();break;
            case "strategy":strategy();break;
            case "performance":title.setText("\u6d41\u7545\u5ea6\u4e0e\u96c6\u4f53\u6d3b\u52a8");live=text("");button("\u53ec\u96c6\u4e00\u6b21\u9020\u578b",this::callFormation);card("\u600e\u4e48\u770b\u8fd9\u4e9b\u6570\u503c","\u76ee\u680730\u5e27/\u79d2\u3002\u5206\u522b\u8bb0\u5f55\u6a21\u62df\u8017\u65f6\u3001\u6bcf\u5c4f\u753b\u9762\u66f4\u65b0\u548c\u6e32\u67d3\u63d0\u4ea4\uff1b\u63d0\u4ea4\u5305\u542b\u7b49\u5f85\u7f13\u51b2\uff0c\u4e0d\u7b49\u4e8eGPU\u7684\u771f\u5b9e\u6267\u884c\u65f6\u95f4\u3002P95\u662f95%\u7684\u5e27\u95f4\u9694\u4e0d\u8d85\u8fc7\u7684\u503c\uff1b\u8d85\u8fc750 ms\u7684\u6bd4\u4f8b\u8d8a\u4f4e\u8d8a\u5e73\u7a33\u3002\u540e\u53f0\u6216\u6682\u505c\u65f6\u6570\u503c\u4e0d\u80fd\u4ee3\u8868\u6ee1\u8d1f\u8f7d\u3002\u5148\u5728300\u3001500\u3001800\u30011000\u53ea\u5404\u89c2\u5bdf\u4e00\u5206\u949f\uff0c\u5e76\u6bd4\u8f83\u8681\u7fa4\u5206\u6563\u548c\u6d1e\u53e3\u62e5\u6324\u4e24\u79cd\u573a\u9762\u3002");break;
            case "feed":title.setText("\u6295\u5582\u4e0e\u6d3b\u8dc3");card("\u628a\u6536\u6210\u5e26\u5230\u5bb6\u95e8\u53e3","\u6bcf\u6b21\u968f\u673a\u6492\u4e0b3\u201320\u4efd\u7cd6\u7c92\uff0c\u5468\u8fb9\u6700\u591a100\u4efd\u3002\u5e7c\u8681\u548c\u5de5\u8681\u4f1a\u81ea\u5df1\u524d\u6765\u53d6\u98df\u3001\u642c\u8fd0\u3002");live=text("");button("\u6492\u4e00\u628a\u7cd6\u7c92",()->{int before=host.engine.looseFood();host.act(11);int added=host.engine.looseFood()-before;toast(host.engine.get(29)>0?"\u672c\u8f6e\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u5f00\u4e00\u5c40":added>0?"\u6492\u4e0b\u4e86 "+added+" \u4efd\u7cd6\u7c92":"\u5468\u8fb9\u7cd6\u7c92\u5145\u8db3\uff0c\u5148\u7b49\u5b83\u4eec\u5403\u6389\u4e00\u4e9b");tick();});button("\u6d3b\u8dc3\u4e00\u4e0b \u00b7 +20\u79d2",()->{host.act(12);tick();});text("\u6d3b\u8dc3\u6548\u679c\u6700\u591a\u4fdd\u755960\u79d2\uff1b\u52a0\u5feb\u884c\u52a8\u548c\u80b2\u5e7c\uff0c\u4e0d\u76f4\u63a5\u6062\u590d\u5065\u5eb7\u3002");card("\u4e30\u6536\u4e0e\u5e7c\u8681","\u50a8\u7cae\u8fbe\u523070%\u5f00\u542f\u5feb\u901f\u7e41\u80b2\u6ce2\uff1b\u5e7c\u8681\u4e0d\u8d85\u8fc7\u6210\u8681\u7684\u4e00\u534a\u3002\u6709\u7cae\u5148\u5582\u5e7c\u8681\uff0c\u51fa\u751f\u548c\u6210\u957f\u4ecd\u6d88\u8017\u771f\u5b9e\u98df\u7269\u3002\u4ec5\u5269\u4e00\u53ea\u6210\u8681\u65f6\uff0c\u53ef\u5230\u5927\u5385\u8bf7\u6c42\u8d60\u8681\u63f4\u52a9\u3002");card("\u91cc\u7a0b\u7891\u5956\u52b1","\u6bcf\u5c40\u9996\u6b21\u8fbe\u5230100\u3001200\u3001500\u30011000\u53ea\uff0c\u5404\u589e\u52a02000\u62163000\u4efd\u672a\u6765\u4e30\u6536\u3002\u968f\u91c7\u96c6\u7a7a\u989d\u5206\u6279\u5728\u5de2\u8fb9\u51fa\u73b0\uff0c\u6240\u6709\u65b9\u7cd6\u540c\u65f6\u6700\u591a2\u5757\u3001\u5408\u8ba11000\u4efd\uff1b\u4e0d\u76f4\u63a5\u52a0\u5e93\u5b58\u3002\u65e7\u5c40\u5df2\u8fc7\u6863\u4f4d\u4e0d\u91cd\u590d\u53d1\u5956\u3002");break;
            case "lobby":lobby();break;case "ranks":title.setText("\u8054\u7f51\u751f\u5b58\u699c");ranks();break;case "gift":gift();break;case "events":title.setText("\u4e92\u52a9\u8bb0\u5f55");events();break;
            // The action is read before back() and runs after it, so an action that navigates by
            // itself has the last word; the strategy restart, for example, collapses the panel.
            case "confirm":title.setText("\u786e\u8ba4\u64cd\u4f5c");card("\u8bf7\u786e\u8ba4",confirmText);button("\u786e\u5b9a",()->{Runnable action=confirmed;back();action.run();});button("\u8fd4\u56de\u8c03\u6574",this::back);break;
        }
        // Fills the live text fields at once instead of waiting for the next periodic tick.
        tick();
    }

    /**
     * The five range buttons pass their index 0 to 4 to the detail view. The chart gets the window
     * height in units minus 235, but at least 290 units; after resizeTrend that height is the
     * enlarged one.
     */
    void trend(){title.setText("\u79cd\u7fa4\u8d70\u52bf \u00b7 \u8be6\u60c5");LinearLayout range=new LinearLayout(getContext());body.addView(range);String[]names={"\u5168\u90e8","30\u5206\u949f","2\u5c0f\u65f6","\u524d\u4e00\u6bb5","\u540e\u4e00\u6bb5"};for(int i=0;i<5;i++){int choice=i;Button b=makeButton(names[i],()->{if(trendDetail!=null)trendDetail.range(choice);});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,px(37),1);p.setMargins(px(2),0,px(2),px(5));range.addView(b,p);}trendDetail=new TrendDetailView(this);body.addView(trendDetail,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(Math.max(290,layer.lp.height/scale-235))));text("\u5de6\u53f3\u6ed1\u52a8\u56fe\u4e2d\u6e38\u6807\uff0c\u67e5\u770b\u6700\u8fd1\u7684\u771f\u5b9e\u91c7\u6837\u3002\u6bcf30\u79d2\u4e00\u7b14\uff1b\u524d\u540e\u4e24\u7b14\u4e4b\u95f4\u4e0d\u865a\u6784\u7cbe\u786e\u4eba\u6570\u3002\u9009\u62e930\u5206\u949f/2\u5c0f\u65f6\uff0c\u518d\u7528\u524d\u540e\u6309\u94ae\u67e5\u770b\u5f80\u671f\u3002");}

    void strategy()
    {
        title.setText("\u517b\u6210\u7b56\u7565");
        // Covers a render of this page that was not reached through showPage.
        if(strategy==null)strategy=host.engine.strategy();
        card("\u4e3a\u4e0b\u4e00\u5c40\u9009\u62e9\u53d6\u820d","\u6bcf\u987910\u2013100\uff0c50\u4e3a\u5747\u8861\u3002\u5f53\u524d\u8681\u7fa4\u7ee7\u7eed\u6309\u672c\u5c40\u53c2\u6570\u751f\u957f\uff1b\u91cd\u5f00\u540e\u65b0\u53c2\u6570\u751f\u6548\uff0c\u65e7\u6210\u7ee9\u548c\u7b56\u7565\u4fdd\u7559\u3002");
        for(int i=0;i<4;i++)
        {
            int index=i;TextView name=text(ColonyStrategy.NAMES[i]+"  "+strategy[i]);
            // Sliders run from 10 to 100 and start at the working copy's value.
            SeekBar seek=new SeekBar(getContext());seek.setMin(10);seek.setMax(100);seek.setProgress(strategy[i]);seek.setContentDescription(ColonyStrategy.NAMES[i]);seek.setProgressTintList(android.content.res.ColorStateList.valueOf(Art.GREEN));body.addView(seek,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(35)));text(ColonyStrategy.HELP[i]);
            // Changes are written straight into the shared array, so the confirm action later
            // reads the latest positions.
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int value,boolean fromUser){strategy[index]=value;name.setText(ColonyStrategy.NAMES[index]+"  "+value);}public void onStartTrackingTouch(SeekBar bar){}public void onStopTrackingTouch(SeekBar bar){}});
        }
        // A snapshot is taken before the restart. If it is null or the restart reports failure,
        // the catch block restores the snapshot, when one exists, so the running colony is kept.
        button("\u4fdd\u5b58\u672c\u5c40\u6210\u7ee9\uff0c\u7528\u8fd9\u5957\u7b56\u7565\u91cd\u5f00",()->confirm(ColonyStrategy.describe(strategy)+"\n\n\u672c\u5c40\u5c06\u7ed3\u675f\uff0c\u4ece3\u53ea\u6210\u8681\u91cd\u65b0\u5f00\u59cb\u3002",()->{String saved=host.engine.save();try
            {
                if(saved==null||!host.engine.restartStrategy(strategy))throw new IllegalStateException();
                // Persists the engine, geometry and ledger, refreshes the sprites and closes the
                // panel. The online refresh is skipped while a request is in flight.
                host.store.commit(host.engine,host.activeGeometry,host.onlineLedger.toString());host.refreshSprites();collapse();toast("\u65b0\u4e00\u5c40\u5df2\u5f00\u59cb\uff0c\u7b56\u7565\u548c\u65e7\u6210\u7ee9\u5df2\u4fdd\u5b58");if(host.online!=null&&!host.online.busy)host.online.refresh();
            }
            catch(Exception ignored){if(saved!=null){host.engine.restore(saved);host.engine.tick(0);}toast("\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u8681\u7fa4\u5df2\u4fdd\u7559");}
        }));
    }

    void lobby()
    {
        // Records the configured flag and the view object so tick can notice a connect or a fresh
        // sync and rebuild.
        title.setText("\u8054\u7f51\u5927\u5385");OnlineSession session=host.online;if(session==null){text("\u5927\u5385\u51c6\u5907\u4e2d\uff0c\u8bf7\u7a0d\u540e\u6253\u5f00");return;}status=text(session.message);wasConfigured=session.configured();lastOnline=session.view;
        // Before joining, the ID field is refilled from draftId, so a typed ID survives a rebuild
        // triggered by tick.
        if(!session.configured()){card("\u8ba4\u8bc6\u5176\u4ed6\u8681\u7fa4","\u8f93\u5165\u81ea\u5df1\u7684\u552f\u4e00ID\uff0c\u52a0\u5165\u516c\u7f51\u5927\u5385\u3002\u8986\u76d6\u5347\u7ea7\u4fdd\u7559\u8eab\u4efd\u548c\u4e92\u52a9\u8bb0\u5f55\u3002");EditText id=field("3\u201324\u4f4d\u5c0f\u5199\u5b57\u6bcd\u3001\u6570\u5b57\u6216 _ -",draftId,false);netButton("\u52a0\u5165\u516c\u7f51\u5927\u5385",()->{draftId=id.getText().toString().trim();endInput();session.connect(OnlineSession.DEFAULT_BASE,draftId);});return;}
        // Pending outbox entries from the local ledger are counted in a card. Incoming gifts only
        // produce a notice.
        live=text("");button("\u8d60\u9001 / \u63a5\u6536\u8bb0\u5f55  \u203a",()->showPage("events"));button("\u8054\u7f51\u751f\u5b58\u699c  \u203a",()->showPage("ranks"));netButton("\u7acb\u5373\u5237\u65b0 / \u91cd\u8bd5\u5f85\u53d1",session::refresh);text("\u5c55\u5f00\u65f6\u6bcf5\u79d2\u540c\u6b65\uff1b\u5728\u7ebf\u72b6\u6001\u4ee5\u6700\u8fd1\u4e00\u6b21\u6210\u529f\u540c\u6b65\u4e3a\u51c6\u3002");JSONArray outbox=host.onlineLedger.optJSONArray("outbox");if(outbox!=null&&outbox.length()>0)card("\u7b49\u5f85\u53d1\u51fa \u00b7 "+outbox.length()+"\u7b14","\u5df2\u4ece\u672c\u5730\u9884\u7559\uff0c\u7f51\u7edc\u6062\u590d\u540e\u91cd\u8bd5\u539f\u4ea4\u6613\uff0c\u4e0d\u4f1a\u91cd\u590d\u6263\u9664\u3002");JSONArray incoming=session.view.optJSONArray("incoming");if(incoming!=null&&incoming.length()>0)text("\u8fd8\u6709\u5f85\u6536\u793c\u7269\uff0c\u4ed3\u5e93\u6216\u4eba\u53e3\u817e\u51fa\u7a7a\u95f4\u540e\u81ea\u52a8\u5206\u6279\u63a5\u6536\u3002");JSONArray members=session.view.optJSONArray("members");if(members==null||members.length()==0)text("\u6682\u65f6\u6ca1\u6709\u5728\u7ebf\u6210\u5458\u8bb0\u5f55\u3002");if(members!=null)for(int i=0;i<members.length();i++)
        {
            // Null entries and the user's own ID are skipped. Each member button opens the gift
            // page in mode 0 with that ID filled in.
            JSONObject member=members.optJSONObject(i);if(member==null)continue;String id=member.optString("id");if(id.equals(session.id()))continue;card(id,member.optInt("population")+"\u53ea \u00b7 \u7cae\u98df "+member.optInt("stock")+" / "+member.optInt("capacity")+"\n"+ColonyStrategy.describe(member.optJSONObject("strategy")));button("\u4e0e "+id+" \u4e92\u52a8",()->{target=id;mode=0;showPage("gift");});
        }
        text("\u4e5f\u53ef\u4ee5\u8d60\u9001\u7ed9\u6682\u65f6\u79bb\u7ebf\u7684\u5df2\u6ce8\u518c\u8681\u7fa4\u3002");button("\u6309ID\u8d60\u9001 / \u8bf7\u6c42\u7cae\u98df",()->{target="";mode=0;showPage("gift");});
        // Each help request's sequence number goes to give and dismiss, linking the answer to that
        // request. A free-form gift passes 0 instead.
        JSONArray requests=session.view.optJSONArray("requests");if(requests!=null)for(int i=0;i<requests.length();i++){JSONObject request=requests.optJSONObject(i);if(request==null)continue;String sender=request.optString("sender");int amount=request.optInt("amount");long seq=request.optLong("seq");card(sender+" \u8bf7\u6c42\u7cae\u98df",amount+"\u4efd \u00b7 \u662f\u5426\u5e2e\u52a9\u7531\u4f60\u51b3\u5b9a");netButton("\u8d60\u9001\u8fd9 "+amount+" \u4efd",()->confirm("\u4ece\u6211\u7684\u4ed3\u5e93\u6263\u9664 "+amount+" \u4efd\uff0c\u8d60\u7ed9 "+sender+"\u3002",()->session.give(sender,"food",amount,seq)));netButton("\u5ffd\u7565\u8fd9\u6b21\u6c42\u52a9",()->session.dismiss(seq));}
    }

    void gift()
    {
        // The mode buttons copy the typed ID into target before re-rendering, because render
        // rebuilds the ID field from target.
        title.setText("\u8d60\u9001\u4e0e\u6c42\u52a9");OnlineSession session=host.online;if(session==null||!session.configured()){text("\u8bf7\u5148\u5728\u5927\u5385\u52a0\u5165\u3002");return;}status=text(session.message);live=text("");EditText id=field("\u5bf9\u65b9\u552f\u4e00ID",target,false);LinearLayout modes=new LinearLayout(getContext());body.addView(modes);String[]names={"\u9001\u6210\u8681","\u9001\u7cae\u98df","\u6c42\u7cae\u98df"};for(int i=0;i<3;i++){int choice=i;Button button=makeButton(names[i]+(mode==i?" \u2713":""),()->{target=id.getText().toString().trim();mode=choice;endInput();render();});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,px(40),1);p.setMargins(px(2),0,px(2),px(10));modes.addView(button,p);}
        // Mode 0 offers presets 1, 5 and 10, and the other modes 10, 50 and 100. The amount field
        // starts at the first preset.
        int[]quick=mode==0?new int[]{1,5,10}:new int[]{10,50,100};EditText amount=field(mode==0?"\u6570\u91cf 1\u201310\u53ea":"\u6570\u91cf 1\u2013100\u4efd",Integer.toString(quick[0]),true);LinearLayout presets=new LinearLayout(getContext());body.addView(presets);for(int quickValue:quick){Button value=makeButton(Integer.toString(quickValue),()->amount.setText(Integer.toString(quickValue)));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,px(36),1);p.setMargins(px(2),0,px(2),px(9));presets.addView(value,p);}
        text(mode==0?"\u8d60\u9001\u6d1e\u5185\u53ef\u8c03\u51fa\u7684\u6210\u8681\uff0c\u81ea\u5df1\u9700\u4fdd\u7559\u8db3\u591f\u6210\u8681\u7167\u987e\u5e7c\u8681\uff1b\u63a5\u6536\u540e\u6210\u4e3a\u5bf9\u65b9\u7684\u8681\u7fa4\u6210\u5458\u3002":mode==1?"\u4ece\u81ea\u5df1\u7684\u4ed3\u5e93\u5b9e\u6263\u3002\u5bf9\u65b9\u6ee1\u4ed3\u65f6\u7b49\u5f85\u7a7a\u4f4d\u5206\u6279\u5230\u8d26\u3002":"\u53d1\u9001\u6c42\u52a9\uff0c\u5bf9\u65b9\u540c\u610f\u540e\u624d\u4f1a\u8d60\u9001\uff1b\u4e0d\u4f1a\u76f4\u63a5\u6263\u53d6\u5bf9\u65b9\u7cae\u98df\u3002");
        // The amount must parse and lie in 1 to 10 for mode 0, or 1 to 100 otherwise. The ID must
        // be 3 to 24 lowercase letters, digits, underscores or hyphens and must not be the user's
        // own. Example: "ab" fails and "ant_01" passes. Mode 2 asks; modes 0 and 1 give ants or
        // food.
        netButton(mode==2?"\u53d1\u9001\u7cae\u98df\u6c42\u52a9":"\u786e\u8ba4\u8d60\u9001",()->{target=id.getText().toString().trim();int n;try{n=Integer.parseInt(amount.getText().toString());if(n<1||n>(mode==0?10:100))throw new NumberFormatException();}catch(NumberFormatException ignored){amount.setError("\u6570\u91cf\u8d85\u51fa\u8303\u56f4");return;}if(!target.matches("[a-z0-9_-]{3,24}")||target.equals(session.id())){id.setError("\u8bf7\u8f93\u5165\u5176\u4ed6\u8681\u7fa4\u7684\u6709\u6548ID");return;}String member=target;int choice=mode;endInput();if(choice==2)session.ask(member,n);else session.give(member,choice==0?"ants":"food",n,0);});button("\u67e5\u770b\u4e92\u52a9\u8bb0\u5f55",()->showPage("events"));
    }

    void events()
    {
        // Lists ledger events newest first by walking from the end. The text form is saved in
        // lastEvents so tick rebuilds only when the log actually changes.
        JSONArray events=host.onlineLedger.optJSONArray("events");lastEvents=events==null?"":events.toString();if(events==null||events.length()==0)card("\u7b49\u5f85\u7b2c\u4e00\u4efd\u4e92\u52a9","\u65b0\u7684\u53d1\u9001\u3001\u5230\u8d26\u4e0e\u6c42\u52a9\u4f1a\u8bb0\u5f55\u5728\u8fd9\u91cc\u3002\u65e7\u7248\u7684\u5df2\u53d1\u9001\u8bb0\u5f55\u4ecd\u53ef\u5728\u4e0b\u65b9\u67e5\u770b\u3002");else for(int i=events.length()-1;i>=0;i--){JSONObject event=events.optJSONObject(i);if(event!=null)card(ExchangeNotice.heading(event),ExchangeNotice.description(event)+"\n"+new SimpleDateFormat("MM-dd HH:mm:ss",Locale.CHINA).format(new Date(event.optLong("time"))));}
        // Sent items come from the last synced online view rather than the local ledger, so they
        // are absent when there is no session.
        JSONArray sent=host.online==null?null:host.online.view.optJSONArray("sent");if(sent!=null)for(int i=0;i<sent.length();i++){JSONObject item=sent.optJSONObject(i);if(item!=null)text("\u2192 "+item.optString("recipient")+" \u00b7 "+item.optInt("amount")+("ants".equals(item.optString("kind"))?"\u53ea\u6210\u8681":"\u4efd\u7cae\u98df")+" \u00b7 "+("received".equals(item.optString("state"))?"\u5df2\u5168\u90e8\u5230\u8d26":"\u7b49\u5f85\u63a5\u6536 / \u7a7a\u4f4d"));}
    }

    void ranks()
    {
        // Stores the view object so tick can rebuild when a later sync replaces it. Ranks are
        // numbered by array position, starting at 1.
        JSONArray ranks=host.online==null?null:host.online.view.optJSONArray("ranks");lastOnline=host.online==null?null:host.online.view;if(ranks==null||ranks.length()==0){text("\u52a0\u5165\u540e\u540c\u6b65\u672c\u8f6e\u548c\u5386\u53f2\u6210\u7ee9\u3002");return;}for(int i=0;i<ranks.length();i++){JSONObject rank=ranks.optJSONObject(i);if(rank==null)continue;card("#"+(i+1)+" \u00b7 "+rank.optString("owner")+(rank.optInt("assisted")>0?" \u00b7 \u4e92\u52a9":""),"\u5cf0\u503c "+rank.optInt("peak")+"\u53ea \u00b7 \u5b58\u6d3b "+ColonyJournal.duration(rank.optDouble("seconds"))+"\n"+ColonyStrategy.describe(rank.optJSONObject("strategy")));}
    }

    void history()
    {
        // Archived records are newline-separated comma lists. Lines with fewer than 7 fields are
        // skipped and do not take a rank number; fields 3 and 4 feed the duration and peak shown.
        title.setText("\u672c\u5730\u751f\u5b58\u699c");Engine engine=host.engine;card("\u672c\u8f6e \u00b7 "+(engine.get(29)>0?"\u5df2\u7ed3\u675f":"\u4ecd\u5728\u751f\u957f"),"\u5f53\u524d "+engine.count()+"\u53ea \u00b7 \u5cf0\u503c "+(int)engine.get(27)+"\u53ea\n\u5b58\u6d3b "+ColonyJournal.duration(engine.get(11))+"\n"+ColonyStrategy.describe(engine.strategy()));String archive=engine.records();if(archive==null||archive.isEmpty()){text("\u7ed3\u675f\u4e00\u8f6e\u540e\u4f1a\u7559\u4e0b\u6210\u7ee9\u3002");return;}String[]records=archive.split("\n");int shown=0;for(String record:records){String[]v=record.split(",");if(v.length<7)continue;shown++;card("#"+shown+" \u00b7 \u5cf0\u503c "+v[4]+"\u53ea","\u5b58\u6d3b "+ColonyJournal.duration(Double.parseDouble(v[3]))+"\n"+ColonyStrategy.describe(ColonyStrategy.fromRecord(v)));}
    }

    /**
     * The species whose index equals engine.get(23) gets a check mark. Choosing one saves and
     * re-renders, so the mark moves immediately.
     */
    void appearance(){title.setText("\u8682\u8681\u5f62\u8c61");for(int i=0;i<AntVisual.SPECIES;i++){ImageView preview=new ImageView(getContext());preview.setImageBitmap(host.art.ants[i][0]);body.addView(preview,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(65)));card(AntVisual.NAMES[i]+(i==(int)host.engine.get(23)?" \u2713":""),AntVisual.FEATURES[i]+"\n"+AntVisual.balance(i));int species=i;button("\u9009\u62e9 "+AntVisual.NAMES[i],()->{host.engine.act(9,species,0);host.save();host.refreshSprites();render();});}}

    void settings()
    {
        // The four layout choices store index 0 to 3 under "layout" in the "options" preferences.
        // The host then rebuilds its screens and saves.
        title.setText("\u5c4f\u5e55\u4e0e\u6446\u653e");button("\u5de2\u7a74\u642c\u5230\u4e0b\u4e00\u5c4f",host::cycleNest);String[]names={"\u81ea\u52a8\u8ddf\u968f\u8bbe\u5907","\u4e0a\u4e0b\u8d2f\u901a","\u5de6\u53f3\u8d2f\u901a","\u53cc\u9762\u540c\u663e"};for(int i=0;i<4;i++){int index=i;button(names[i],()->{host.getSharedPreferences("options",Context.MODE_PRIVATE).edit().putInt("layout",index).apply();host.rebuild(false);host.save();});}
        // The order toggle flips the stored "reverse" flag. The gap buttons pass -1 for automatic
        // and 0 for none, and custom values outside 0 to 2000 only set an error. The reset
        // repositions objects from the pane's origin and height and leaves the engine's growth
        // untouched.
        button("\u4ea4\u6362\u5c4f\u5e55\u7a7a\u95f4\u987a\u5e8f",()->{SharedPreferences p=host.getSharedPreferences("options",Context.MODE_PRIVATE);p.edit().putBoolean("reverse",!p.getBoolean("reverse",false)).apply();host.rebuild(false);host.save();});text("\u7269\u7406\u95f4\u9694\uff1a\u81ea\u52a8\u4ec5\u5bf9\u5df2\u9002\u914dKEMI\u578b\u53f7\u542f\u7528\uff1b\u5176\u4ed6\u8bbe\u5907\u9ed8\u8ba40\u3002");button("\u81ea\u52a8\u5339\u914d\u7269\u7406\u95f4\u9694",()->gap(-1));button("\u6ca1\u6709\u7269\u7406\u95f4\u9694",()->gap(0));EditText custom=field("\u81ea\u5b9a\u4e49\u95f4\u9694\uff1a0\u20132000\u50cf\u7d20","",true);button("\u5e94\u7528\u81ea\u5b9a\u4e49\u95f4\u9694",()->{try{int value=Integer.parseInt(custom.getText().toString());if(value<0||value>2000)throw new NumberFormatException();gap(value);}catch(NumberFormatException e){custom.setError("\u8bf7\u8f93\u51650\u20132000");}});button("\u91cd\u7f6e\u6446\u653e\uff0c\u4fdd\u7559\u6210\u957f",()->{ScreenMap.Pane pane=layer.pane;host.engine.act(4,(pane.x+180),(pane.y+pane.h/host.scale-230));host.engine.act(5,(pane.x+400),(pane.y+pane.h/host.scale-200));host.clampObjects();host.act(8);host.refreshSprites();});}
    /**
     * Closes the keyboard first, since the custom field may hold focus. Every gap choice is stored
     * as a float and triggers a rebuild and save.
     */
    void gap(float px){endInput();host.getSharedPreferences("options",Context.MODE_PRIVATE).edit().putFloat("screen_gap_px",px).apply();host.rebuild(false);host.save();}

    void update()
    {
        // The button starts the in-panel install when the available build's code exceeds 10706,
        // and otherwise checks again. tick keeps its label, the notes and the progress in step.
        title.setText("\u7248\u672c\u66f4\u65b0");Updater.init(host);text("\u5f53\u524d TinyAnt V1.7.6");updateDetail=text(Updater.detail);updateNotes=text(Updater.available==null?"":Updater.available.notes);progress=new ProgressBar(getContext(),null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);body.addView(progress,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,px(15)));live=text("");updateButton=button("\u68c0\u67e5\u66f4\u65b0",()->{if(Updater.available!=null&&Updater.available.code>10706)Updater.beginInPanel(host);else Updater.checkNow();});text("\u786e\u8ba4\u4e00\u6b21\u540e\u81ea\u52a8\u4e0b\u8f7d\u3001\u6821\u9a8c\u5e76\u5b89\u88c5\uff1b\u7cfb\u7edf\u9996\u6b21\u5b89\u88c5\u6388\u6743\u4ecd\u6309\u8bbe\u5907\u8981\u6c42\u5904\u7406\u3002");}

    void tick()
    {
        // Nothing is done while the panel is hidden. While it shows, the home overview and the
        // pause and boost labels refresh even when the sheet is closed. The boost label rounds the
        // remaining value up to whole seconds.
        if(!isShown())return;Engine engine=host.engine;overview.usage=engine.foodUsage();overview.foodSummary=engine.foodSummary();overview.invalidate();header.invalidate();pauseButton.setText(engine.get(16)>0?"\u7ee7\u7eed\u6d3b\u52a8":"\u6682\u505c\u4e00\u4e0b");int boostSeconds=(int)Math.ceil(engine.get(FramePool.HAUL_OFFSET + 7));boostButton.setText(boostSeconds>0?"\u6d3b\u8dc3\u5269\u4f59 "+boostSeconds+"\u79d2 \u00b7 \u518d\u52a020\u79d2":"\u6d3b\u8dc3\u4e00\u4e0b \u00b7 +20\u79d2");
        // Without an open page only the home part is refreshed. Network buttons are enabled only
        // while a session exists and is idle.
        if(page.isEmpty())return;if(trendDetail!=null)trendDetail.refresh();OnlineSession session=host.online;if(status!=null&&session!=null)status.setText(session.message+(session.lastSynced>0?"\n\u6700\u8fd1\u540c\u6b65 "+new SimpleDateFormat("HH:mm:ss",Locale.CHINA).format(new Date(session.lastSynced)):""));for(Button button:networkButtons)button.setEnabled(session!=null&&!session.busy);
        // Only the page on screen gets its live line. The text for the feed page reads the food
        // summary just copied into the overview.
        if(page.equals("formation")&&live!=null)live.setText(engine.formations());if(page.equals("performance")&&live!=null)live.setText(engine.formations()+"\n\n"+host.performance());if(page.equals("feed")&&live!=null)live.setText("方糖 "+overview.foodSummary[0]+"块 / "+overview.foodSummary[1]+"份 · 未来丰收 "+overview.foodSummary[2]+"份\n周边糖粒 "+engine.looseFood()+" / 100份\n仓库 "+(int)engine.get(18)+" / "+(int)engine.get(19)+"份 · 活跃剩余 "+(int)Math.ceil(engine.get(FramePool.HAUL_OFFSET + 7))+"秒");
        if((page.equals("lobby")||page.equals("gift"))&&live!=null&&session!=null)live.setText("我的ID："+session.id()+"\n蚁群 "+engine.count()+"只 · 库存 "+(int)engine.get(18)+" / "+(int)engine.get(19)+"份");
        // Rebuild the page when the synced online view or the local event log has changed, keeping the scroll position
        boolean onlineChanged=session!=null&&!session.busy&&((page.equals("lobby")&&(session.view!=lastOnline||wasConfigured!=session.configured()))||(page.equals("ranks")&&session.view!=lastOnline));JSONArray events=host.onlineLedger.optJSONArray("events");String eventCache=events==null?"":events.toString();boolean eventsChanged=page.equals("events")&&!lastEvents.equals(eventCache);if(onlineChanged||eventsChanged){int y=scroll.getScrollY();render();scroll.post(()->scroll.scrollTo(0,y));return;}
        // Byte counts are shown in MiB with two decimals. Example: 5242880 of 10485760 bytes reads
        // 5.00 / 10.00 MB. The button stays disabled while the Updater is busy or the update was
        // accepted.
        if(page.equals("update")&&updateDetail!=null){updateDetail.setText(Updater.detail);updateNotes.setText(Updater.available!=null&&Updater.available.code>10706?Updater.available.notes:"");progress.setProgress(Updater.progress);progress.setIndeterminate(Updater.checking);live.setText(String.format(Locale.CHINA,"%d%% · %.2f / %.2f MB",Updater.progress,Updater.bytes/1048576.0,Updater.total/1048576.0));updateButton.setEnabled(!Updater.busy&&!Updater.accepted);updateButton.setText(Updater.busy?"正在更新…":Updater.available!=null&&Updater.available.code>10706?"确定更新":"重新检查");}
    }

    /**
     * Saves right after the formation call so the result persists. The engine's returned message
     * is shown as a toast.
     */
    void callFormation(){String message=host.engine.callFormation();host.save();toast(message);tick();}
    /**
     * Uses the service as the toast context, so the toast does not depend on this view's window.
     */
    void toast(String text){Toast.makeText(host,text,Toast.LENGTH_SHORT).show();}
}
