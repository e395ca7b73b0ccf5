/*
 * Draws a scaled summary panel of colony statistics read from host.engine, plus a trend chart and
 * usage figures, and builds a one-line status notice. onDraw works in a fixed 360-unit-wide layout
 * and reads the foodSummary and usage arrays as they stand when it runs. A tap inside the chart
 * area that does not move past the touch slop calls performClick, which switches the layer's
 * ControlPanel to the "trend" page.
 */
package cn.bratalin.tinyant;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;

final class ObservationView extends View {
    final ColonyService host; final ColonyService.Layer layer; final Art art;
    final TrendChart chart = new TrendChart();
    boolean down, moved; float downX, downY;
    /**
     * onDraw reads foodSummary indices 0, 1, 3 and 4, and usage indices 0 to 3; usage[3] picks
     * which label is shown under the usage figures.
     */
    int[] foodSummary = new int[5]; double[] usage = new double[5];
    ObservationView(Context c, ColonyService s, ColonyService.Layer l) { super(c); host = s; layer = l; art = s.art; setContentDescription("种群走势缩略图，点击展开详细走势"); }
    /**
     * Each later check overwrites n, so the last matching condition wins. With 3 ants and phase 2,
     * the phase text replaces the low-population text set just above it.
     */
    String notice() {
        Engine e = host.engine; String n;
        if (e.get(22) > 5f) n = "香气扩散 " + (int)e.get(22) + "% · 摇一摇吸引伙伴";
        else if (e.count() == 0) n = "蚁群已消失，可在更多设置重新建立";
        else if (e.get(18) * 5f < e.get(19)) n = "余粮不足 20% · 大家正在加紧寻找食物";
        else n = "存活 " + ColonyJournal.duration(e.get(11)) + " · 峰值 " + (int)e.get(27) + " 只";
        int phase = (int)e.get(FramePool.HAUL_OFFSET);
        if (e.count() > 0 && e.count() < 5) n = "种群危险 · 下次收成偏向巢边 · 优先恢复体力";
        if (e.get(FramePool.HAUL_OFFSET + 21) > 0 && phase == 0) n = "等待伙伴集结 · 已到 " + (int)e.get(FramePool.HAUL_OFFSET + 21) + "只 · 需" + (int)e.get(FramePool.HAUL_OFFSET + 2) + "只";
        if (phase >= 1 && phase <= 4) {
            // Index 0 is an empty placeholder; the enclosing range check only lets phases 1 to 4
            // index this array.
            String[] names = {"", "正在集结", "合力抬起", "合力搬糖", "缓缓放下"};
            n = names[phase] + " · " + (int)e.get(FramePool.HAUL_OFFSET + 1) + "/20只 · 起抬需" + (int)e.get(FramePool.HAUL_OFFSET + 2) + "只";
        }
        // index of the commanding ant, if any
        int hero = (int)e.get(FramePool.HAUL_OFFSET + 16);
        // The bounds check keeps hero from pointing past the live count before reading index
        // hero*16+47; for example, hero 2 reads index 79.
        if (hero >= 0 && hero < e.count() && phase == 0) {
            if (e.get(hero * FramePool.STRIDE + 47) < 1) n = "指挥蚁正在爬上方糖…";
            else n = "指挥集结 · 到齐 " + (int)e.get(FramePool.HAUL_OFFSET + 2) + "只工蚁后协调起抬";
        }
        if (phase == 6) n = "正在整块入洞 · 洞内保存全部剩余食物";
        if (e.get(FramePool.HAUL_OFFSET + 22) > 0) n = "粮食充足 · 吃饱休息、加快育幼与繁殖";
        // Cuts long notices to 33 characters plus an ellipsis, so the result is at most 34
        // characters long.
        if (n.length() > 33) n = n.substring(0, 33) + "…";
        return n;
    }
    protected void onDraw(Canvas c) {
        // Scaling by width/360 lets all coordinates below assume a 360-wide canvas (a 720 px view
        // gives s=2). Shifting up by 80 puts layout y=80 at the top edge, and onTouchEvent undoes
        // both steps.
        float s = getWidth()/360f; c.save(); c.scale(s,s); c.translate(0, -80);
        Engine e = host.engine;
        art.round(c,0xFFE8F0E1,27,80,306,91,15); art.text(c,AntVisual.NAMES[(int)e.get(23)]+" · 侦察 "+(int)e.get(FramePool.HAUL_OFFSET + 14)+" · 指挥 "+(int)e.get(FramePool.HAUL_OFFSET + 15),43,91,10,Art.GREEN,false,false);art.text(c,Integer.toString(e.count()),41,109,36,Art.INK,true,false);
        art.text(c,"成蚁",231,99,10,Art.MUTED,false,true);art.text(c,"幼蚁",295,99,10,Art.MUTED,false,true);art.text(c,Integer.toString((int)e.get(2)),231,119,20,Art.GREEN,true,true);art.text(c,Integer.toString((int)e.get(3)),295,119,20,Art.GREEN,true,true);
        // The fill width is e.get(18)*274/max(1,e.get(19)), and max avoids dividing by zero. For
        // 30 of 200, the fill is 41.1 wide and uses the warning color, because 30*5=150 is below
        // 200.
        art.round(c,0xFFD6E2CD,43,166,274,3,1.5f);art.round(c,e.get(18)*5f<e.get(19)?0xFFBC8857:Art.GREEN,43,166,e.get(18)*274f/Math.max(1,e.get(19)),3,1.5f);art.text(c,"仓库 "+(int)e.get(18)+" / "+(int)e.get(19)+" 份",43,151,10,Art.MUTED,false,false);float raw=e.get(FramePool.HAUL_OFFSET + 12);if(raw>0)art.text(c,"待拆 "+(int)raw+" / "+(int)e.get(FramePool.HAUL_OFFSET + 23),247,151,9,Art.GREEN,false,true);
        String[]l={"洞内休息","外出活动","搬运方糖"};int[]ix={4,5,8};for(int i=0;i<3;i++){float x=27+i*105;art.round(c,0xFFF0F3EB,x,182,96,56,12);art.text(c,l[i],x+48,191,10,Art.MUTED,false,true);art.text(c,Integer.toString((int)e.get(ix[i])),x+48,207,20,Art.INK,true,true);}
        art.text(c,"方糖 "+foodSummary[0]+"块 / "+foodSummary[1]+"份 · 散步客 "+foodSummary[3]+" · 勤快鬼 "+foodSummary[4],180,245,9,Art.MUTED,false,true);
        // The fast-rearing rate is shown only when e.get(3) is positive and e.get(16170) is under
        // 30. Otherwise the sum of e.get(16177) and e.get(16180) is shown, together with
        // e.get(16178).
        String harvest=e.get(3)>0&&e.get(FramePool.HAUL_OFFSET + 10)<30?" · 快速育幼 "+String.format(Locale.ROOT,"%.1f",e.get(FramePool.HAUL_OFFSET + 10))+"秒/餐":" · 待寻 "+(int)(e.get(FramePool.HAUL_OFFSET + 17)+e.get(FramePool.HAUL_OFFSET + 20))+" · 获报 "+(int)e.get(FramePool.HAUL_OFFSET + 18); art.text(c,"活力 "+(int)e.get(26)+"% · 巢边糖粒 "+e.looseFood()+"/100"+harvest,180,259,8,Art.MUTED,false,true);
        chart.draw(c,art,e,host.store);
        art.round(c,0xFFE8F0E1,27,474,306,62,14);art.text(c,"平均耗粮",40,484,11,Art.MUTED,false,false);art.text(c,String.format(Locale.ROOT,"%.2f 份 / 秒",usage[0]),242,480,19,Art.GREEN,true,true);
        // A positive e.get(16) takes precedence; otherwise the label shows elapsed seconds until
        // usage[3] reaches 60.
        art.text(c,String.format(Locale.ROOT,"进食 %.2f · 繁育 %.2f 份/秒",usage[1],usage[2]),40,509,10,Art.GREEN,false,false);art.text(c,e.get(16)>0?"已暂停":usage[3]<60?"统计中 · "+(int)usage[3]+"秒":"最近60秒",282,524,8,Art.MUTED,false,true);
        c.restore(); }

    /**
     * Always reports the click as handled and assumes layer.view is a ControlPanel, otherwise the
     * cast throws.
     */
    @Override public boolean performClick() { super.performClick(); ((ControlPanel)layer.view).showPage("trend"); return true; }
    // touch coordinates are mapped back into the 360-wide layout; only the trend chart area is clickable
    @Override public boolean onTouchEvent(MotionEvent e) { float s=getWidth()/360f; float x=e.getX()/s,y=e.getY()/s+80; switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN: down=x>=27&&x<=333&&y>=474-200&&y<=461; moved=false; downX=e.getX();downY=e.getY();return down; case MotionEvent.ACTION_MOVE: if(Math.hypot(e.getX()-downX,e.getY()-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop())moved=true; return down; case MotionEvent.ACTION_UP: if(down&&!moved&&x>=27&&x<=333&&y>=474-200&&y<=461){performClick();} down=false; return true; case MotionEvent.ACTION_CANCEL: down=false; return true; }return false; }
}
