/*
 * Draws the colony scene, the ants and the sugar cube onto an Android Canvas. The constructor
 * prepares everything costly once: ten tint colours from Engine, each in 16 darkening steps as
 * colour filters, and an 86x86 bitmap for every ant model in 8 walk phases. The per-frame methods
 * (cave, colony, sugarCube, sugarCommander) read positions and states from FrameData and stamp
 * those bitmaps or draw vector shapes. All drawing goes through one shared Paint and one shared
 * Path. The small helpers reset the Paint's shader and style through color(), but they do not
 * reset its colour filter.
 */
package cn.bratalin.tinyant;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;

final class Art {
    static final int INK = Color.rgb(53, 67, 49), GREEN = Color.rgb(69, 102, 72), MUTED = Color.rgb(119, 132, 117);
    /**
     * Triples of (dx, dy, scale) relative to the cave point (88,128). Entry 0 is the main door,
     * which cave draws directly, so cave's loop starts at entry 1; colony uses any entry as a clip
     * hole.
     */
    static final float[] ENTRANCES = Engine.entrances();
    /**
     * The flags turn on anti-aliasing and bitmap filtering. Many helpers overwrite path, so a caller
     * must draw it before calling another helper.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final Path path = new Path();
    // 10 colour tints, each in 16 darkening steps; one 86x86 sprite per ant model and 8 walk phases
    final LightingColorFilter[][] tints = new LightingColorFilter[10][16]; final Bitmap[][] ants = new Bitmap[AntVisual.MODELS][8];
    /**
     * Outlines of the cube's three visible faces as x,y pairs in the cube's 86-pixel space.
     * Neighbouring faces repeat the same points along their shared edges, so no gap shows between
     * them.
     */
    private static final float[] SUGAR_FRONT = {20,28,22,31.8F,24,34.4F,27,36.7F,30,37,32,39.4F,36,40,39,42.7F,43,44,42.4F,48,43.2F,51,42,54,42.5F,58,41,61,41,64,38.5F,66.5F,35,65.7F,32,63.5F,29,63,26,60.3F,23,60,22,57,19,55,19.6F,51,18.5F,48,20,45,18,43,18.8F,38,17.8F,35,19,31};
    private static final float[] SUGAR_RIGHT = {43,44,45,41.6F,48,41.2F,51,39,55,38,57,35.4F,60,35,64,33,65,30,66.4F,32,65.7F,36,66.8F,39,65.8F,42,63.7F,43.3F,64.3F,46,66,47,65.5F,51,64,54.5F,61.5F,55.3F,60,58,56,59,53,61.5F,49,62.7F,47,65,44,66.5F,41,64,41,61,42.5F,58,42,54,43.2F,51,42.4F,48};
    private static final float[] SUGAR_TOP = {20,28,24,26.3F,26,25,29,25.4F,31,22,34,21.5F,35,23,39,22.5F,40,18.8F,44,18.4F,48,21.6F,52,22.2F,56,24.8F,59,24,62,26,62,29,65,30,64,33,60,35,57,35.4F,55,38,51,39,48,41.2F,45,41.6F,43,44,39,42.7F,36,40,32,39.4F,30,37,27,36.7F,24,34.4F,22,31.8F};
    /**
     * Step s scales each tint channel by (255-5s)/255. Step 0 keeps the full colour and step 15
     * keeps 180/255. For example, a channel of 200 becomes 141 at step 15. The filter multiplies
     * the sprite's colours and adds nothing.
     */
    Art() { int[] tints = Engine.tints(); for (int m = 0; m < 10; m++) for (int s = 0; s < 16; s++) { int v = 255 - s * 5, c = tints[m]; this.tints[m][s] = new LightingColorFilter(rgb(Color.red(c) * v / 255, Color.green(c) * v / 255, Color.blue(c) * v / 255), 0); }
        // Each frame is drawn with the canvas origin at the bitmap centre, at walk phase f*2π/8.
        // colony then picks the nearest of these 8 frames and never redraws a vector ant.
        for (int model = 0; model < AntVisual.MODELS; model++) for (int f = 0; f < 8; f++) { ants[model][f] = Bitmap.createBitmap(86, 86, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(ants[model][f]); c.translate(43, 43); ant(c, model, f * 2d * Math.PI / 8d); } }
    static int rgb(int r, int g, int b) { return Color.rgb(r, g, b); }
    /**
     * Every shape helper calls this first, so a gradient or a stroke style left by an earlier draw
     * cannot leak into the next shape.
     */
    void color(int c) { p.setShader(null); p.setColor(c); p.setStyle(Paint.Style.FILL); p.setAlpha(Color.alpha(c)); }
    void oval(Canvas g, int c, float x, float y, float w, float h) { color(c); g.drawOval(x, y, x + w, y + h, p); }
    void round(Canvas g, int c, float x, float y, float w, float h, float r) { color(c); g.drawRoundRect(x, y, x + w, y + h, r, r, p); }
    void line(Canvas g, int c, float width, float x1, float y1, float x2, float y2) { color(c); p.setStrokeWidth(width); p.setStrokeCap(Paint.Cap.ROUND); g.drawLine(x1, y1, x2, y2, p); }
    /**
     * y is the top of the text. Subtracting the (negative) ascent moves the baseline down by the
     * font's ascent.
     */
    void text(Canvas g, String s, float x, float y, float size, int c, boolean bold, boolean center) { color(c); p.setTextSize(size); p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); p.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT); g.drawText(s, x, y - p.ascent(), p); }
    /**
     * pts holds x,y pairs and needs at least one pair and an even length. The shared path is
     * replaced.
     */
    void poly(Canvas g, int c, float... pts) { path.reset(); path.moveTo(pts[0], pts[1]); for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i+1]); path.close(); color(c); g.drawPath(path, p); }

    // model index encodes species, role (form) and whether the ant is winged
    void ant(Canvas g, int v, double p) {
        // Winged models are those at SPECIES*3 and above. Models from 0 to SPECIES*3-1 group by
        // form in blocks of SPECIES. Species 0 to 2 are drawn here and any higher species goes to
        // speciesAnt.
        boolean winged = v >= AntVisual.SPECIES * 3; int form = v / AntVisual.SPECIES % 3; v %= AntVisual.SPECIES; if (v >= 3) { speciesAnt(g, v, form, winged, p); return; }
        int bodyA = v==1 ? rgb(2,3,4) : v==2 ? rgb(90,47,25) : rgb(64,39,35), bodyD = v==1 ? rgb(10,12,15) : v==2 ? rgb(142,79,33) : rgb(91,52,42);
        // The body sways by a few degrees with the walk phase. Form 1 is flattened sideways, and
        // species 1 and 2 get their own proportions on top of that.
        g.save(); g.rotate((float)Math.sin(p)*AntVisual.SWAY[v]*2.8f); if (form==1) g.scale(1,.78f); if (v==1) g.scale(1.08f,.86f); else if (v==2) g.scale(1.12f,.70f);
        oval(g,405084432,-27,-12,56,29);
        // The phase offset of π for alternate legs gives a tripod gait. The left front and rear
        // legs move with the right middle leg, and the other three move half a cycle later. lift
        // pulls the foot inward while cos(ph) is positive.
        for(int side=-1; side<=1; side+=2) for(int i=0;i<3;i++){ double ph=p+((side==1?1:0)+i)%2*Math.PI; float step=(float)Math.sin(ph)*5.6f*AntVisual.STRIDE[v], lift=(float)Math.max(0,Math.cos(ph))*3.8f, x=-7+i*7, knee=(i-1)*5+x+step*.4f, foot=(i-1)*11+x+step; line(g,bodyA,2.7f,x,side*5,knee,side*13); line(g,bodyD,2.2f,knee,side*13,foot,side*(20-lift)); line(g,bodyD,1.3f,foot,side*(20-lift),foot+2,side*(23-lift)); }
        // Winged models swing their antennae further (7 rather than 2) and reach 4 units further
        // out.
        for(int side=-1; side<=1; side+=2){ float bend=(float)Math.sin(p)*(winged?7:2), by=side*(14+bend); line(g,bodyD,2,20,side*6,26,by); line(g,bodyD,1.7f,26,by,winged?38:34,side*(16+bend)); oval(g,bodyD,winged?36:32,side*(16+bend)-1.5f,3,3); }
        // The legs were drawn before these ovals, so the abdomen, waist and head cover the leg
        // roots. The head points toward +x.
        oval(g,bodyA,-25,-10,25,21); oval(g,v==1?rgb(6,7,8):v==2?rgb(195,119,44):rgb(146,86,59),-24,-9,23,18); oval(g,v==1?945712504:1441706865,-20,-7,v==1?9:12,v==1?2:4); line(g,v==1?-1342045436:1849960483,1.3f,-16,-8,-16,7);
        oval(g,bodyA,-5,-7,15,14); oval(g,v==1?rgb(10,11,13):v==2?rgb(211,141,55):rgb(166,95,63),-4,-6,13,11); if(v==1) oval(g,811494776,-2,-5,6,1.6f);
        oval(g,bodyA,5,-12,23,25); oval(g,v==1?rgb(14,16,19):v==2?rgb(225,158,65):rgb(187,111,72),6,-11,21,22); jaws(g,v,p,winged,bodyA);
        // Each eye is a white, a pupil and a highlight, drawn at y = ±5.5.
        if(v==1) oval(g,812152963,9,-9,7,2); for(int side=-1; side<=1; side+=2){ oval(g,v==1?rgb(202,211,216):rgb(255,248,224),16,side*5.5f-3.5f,8,7); oval(g,v==1?rgb(3,4,5):rgb(48,31,29),19,side*5.5f-2.5f,4.4f,5); oval(g,0xffffffff,20,side*5.5f-2f,1.7f,1.7f); oval(g,v==1?810178658:-1594254216,13,side*9-1.4f,4,2.8f); }
        roleMark(g,form,p); g.restore();
    }
    /**
     * Form 0 gets no mark. The form-2 feelers wave ±3 units with the walk phase.
     */
    void roleMark(Canvas g,int form,double p){ if(form==1){ line(g,-9390422,2.8f,-14,-6,-14,5); oval(g,-4594477,9,-3,4,6); } else if(form==2){ poly(g,-4748483,3,-5,11,-8,16,-4,12,0,16,4,11,8,3,5); line(g,-9608,2.2f,5,-5,10,-6); line(g,-9608,2.2f,5,5,10,6); float y=(float)Math.sin(p)*3; line(g,-2907318,2,15,-8,23,-15-y); line(g,-2907318,2,15,8,23,15+y); } }

    void speciesAnt(Canvas g,int v,int form,boolean winged,double phase){
        boolean trunk=v==3,spider=v==4,flower=v==5;
        // Species 3 and 5 have their own shapes. Species 4, and any other species of 3 or more,
        // take the last body branch, while its colours follow the third entry of each choice.
        int body=trunk?-11193567:spider?-10804452:-8756923,joint=trunk?-5808845:spider?-4833239:-1845594,accent=trunk?-4032446:spider?-2861518:-3891871;
        g.save(); g.rotate((float)Math.sin(phase)*AntVisual.SWAY[v]*2.8f); if(form==1) g.scale(1,.78f); oval(g,405084432,-31,-13,62,30);
        // Unlike ant(), form 1 gets longer legs (reach 25 rather than 22), which partly offsets
        // its 0.78 sideways squash.
        for(int side=-1; side<=1; side+=2)for(int i=0;i<3;i++){ double ph=phase+((side==1?1:0)+i)%2*Math.PI; float x=-7+i*7,step=(float)Math.sin(ph)*5.6f*AntVisual.STRIDE[v],lift=(float)Math.max(0,Math.cos(ph))*4,y=side*15,knee=(i-1)*5+x+step*.4f,reach=(form==1?25:22)-lift,foot=(i-1)*12+x+step; line(g,body,flower?2.6f:2.2f,x,side*5,knee,y); line(g,joint,1.8f,knee,y,foot,side*reach); line(g,body,1.1f,foot,side*reach,foot+2,side*(reach+2.5f)); }
        if(flower){ round(g,body,-31,-10,35,20,9); round(g,joint,-30,-9,33,18,8); for(int i=0;i<5;i++) line(g,-4807558,1.1f,-25+i*5,-8,-25+i*5,8); round(g,body,-9,-8,21,16,5); round(g,-1319509,-8,-7,19,14,4); round(g,body,7,-12,23,24,7); round(g,accent,8,-11,21,22,6); for(int side=-1; side<=1; side+=2)for(int i=0;i<6;i++){ float y=side*(11+i*1.7f+(float)Math.sin(phase)*(winged?4f:1.5f)); oval(g,-6193591,21+i*2.6f,y-1.1f,2.5f,2.5f); } }
        else if(trunk){ oval(g,body,-30,-9,26,19); oval(g,joint,-29,-8,24,17); oval(g,body,-8,-3,5,6); oval(g,body,-2,-4,6,8); oval(g,body,-1,-8,15,16); oval(g,joint,0,-7,13,14); for(int side=-1; side<=1; side+=2){ poly(g,body,-1,side*6,-5,side*14,3,side*8,7,side*15,10,side*6); } path.reset(); path.moveTo(9,0); path.cubicTo(2,-18,17,-20,24,-13); path.lineTo(23,-2); path.lineTo(23,2); path.lineTo(24,13); path.cubicTo(17,20,2,18,9,0); path.close(); color(accent); g.drawPath(path,p); }
        else{ poly(g,body,-33,0,-22,-9,-13,-8,-7,-2,-7,2,-13,8,-22,9); oval(g,-8705501,-28,-7,19,14); oval(g,-4635859,-23,-6,10,4); oval(g,body,-9,-2.8f,5,5.6f); oval(g,accent,-8,-1.8f,3,3.6f); oval(g,body,-3,-3.3f,5,6.6f); oval(g,accent,-2,-2.3f,3,4.6f); oval(g,body,1,-6,12,12); oval(g,joint,2,-5,10,10); oval(g,body,10,-9,18,18); oval(g,accent,11,-8,16,16); }
        // The flower species uses the bead rows above as antennae instead of these lines.
        if(!flower) for(int side=-1; side<=1; side+=2){ float bend=(float)Math.sin(phase)*(winged?6:2),y=side*(17+bend),tip=side*(bend+20); line(g,body,1.7f,20,side*8,24,y); line(g,joint,1.5f,24,y,35,tip);
            if(spider){ oval(g,body,31,tip-1.5f,5,3); oval(g,accent,34,tip-1.7f,3,3.4f); } }
        // The trunk species has wider-set eyes (±10 rather than ±6) to match its wider head.
        for(int side=-1; side<=1; side+=2){ oval(g,-2596,18,side*(trunk?10:6)-2.4f,5.5f,4.8f); oval(g,-14607593,20,side*(trunk?10:6)-1.8f,3.5f,3.6f); oval(g,0xffffffff,21,side*(trunk?10:6)-1.5f,1.1f,1.1f); }
        jaws(g,v,phase,winged,body); roleMark(g,form,phase); g.restore(); }
    /**
     * scale(1,side) mirrors the canvas for the left jaw, so a single outline serves both sides.
     * Each jaw opens between 0 and 9 degrees (winged) or 3 degrees, phase-shifted by ±0.3 so the
     * two jaws move slightly apart in time.
     */
    void jaws(Canvas g,int v,double phase,boolean winged,int a){ for(int side=-1;side<=1;side+=2){ float open=winged?9:3,ang=(float)(.5+.5*Math.sin(phase+side*.3))*open; g.save(); g.translate(23,(v==3?8:v==5?7:4)*side); g.scale(1,side); g.rotate(ang); if(v==1){ poly(g,-16513786,-1,3,0,-4,10,-5,13,-2,10,-2,9,0,7,-1,6,1,4,0,3,2); line(g,-12432556,1,1,-3,8,-4); } else if(v==2){ path.reset(); path.moveTo(0,1); path.cubicTo(5,1,7,-2,7,-4); path.lineTo(4,-2); path.lineTo(1,-3); path.close(); color(a); g.drawPath(path,p); } else if(v==3){ poly(g,a,-2,-2,4,-4,15,-3,12,-7,10,-4,8,-7,6,-4,4,-6,1,1,-1,3); line(g,-2909338,1,1,-2,10,-3); } else if(v==4) poly(g,-11263463,0,1,1,-4,10,-3,8,-6,7,-3,5,-5,4,-2,2,-4,1,-1); else if(v==5){ path.reset(); path.moveTo(0,-2); path.cubicTo(7,-3,17,-5,18,-10); path.cubicTo(19,-2,11,4,2,3); path.lineTo(8,0); path.lineTo(4,-1); path.close(); color(-11320524); g.drawPath(path,p); } else{ path.reset(); path.moveTo(0,-2); path.cubicTo(7,-3,9,1,5,2); path.lineTo(3,0); path.lineTo(0,2); path.close(); color(a); g.drawPath(path,p); } g.restore(); } }

    void cave(Canvas g, FrameData s) {
        // The cave is drawn in a 176-wide panel centred on x = 88, with the main doorway based at
        // (88,128).
        oval(g,404299796,15,111,148,20); oval(g,rgb(100,132,77),13,102,148,25); oval(g,rgb(143,164,94),22,100,133,20);
        for(int i=0;i<13;i++){ float x=21+i*10.5f, y=111+i%3*3; line(g,rgb(79+i%3*14,116+i%2*12,61),1.5f,x,y,x-3,y-7-i%4); line(g,rgb(113,144,72),1.5f,x,y,x+4,y-6); }
        path.reset(); path.moveTo(27,112); path.cubicTo(20,78,31,31,65,26); path.cubicTo(92,13,124,30,137,54); path.cubicTo(150,76,149,98,152,113); path.close();
        color(rgb(195,186,161)); p.setShader(new LinearGradient(50,25,105,118,rgb(195,186,161),rgb(123,125,111),Shader.TileMode.CLAMP)); g.drawPath(path,p); p.setShader(null);
        float[][] rock={{31,76,27,27},{33,53,28,26},{46,33,32,24},{73,24,31,24},{101,34,29,25},{119,55,25,25},{126,79,22,27}}; for(int i=0;i<rock.length;i++){ oval(g,rgb(211-i%3*12,202-i%3*11,174-i%3*9),rock[i][0],rock[i][1],rock[i][2],rock[i][3]); oval(g,1777592780,rock[i][0]+5,rock[i][1]+4,rock[i][2]*.4f,3); }
        // The doorway rim is stroked 7 wide first. The dark gradient fill that follows covers the
        // inner half of that stroke, leaving a rim outside the opening.
        door(); color(rgb(116,108,87)); p.setStrokeWidth(7); p.setStyle(Paint.Style.STROKE); g.drawPath(path,p);
        color(rgb(38,33,30)); p.setShader(new LinearGradient(85,58,85,115,rgb(38,33,30),rgb(82,66,46),Shader.TileMode.CLAMP)); g.drawPath(path,p); p.setShader(null);
        // While s.get(4) is positive, eyes show in the doorway. They shrink to 0.8 high during the
        // first 0.16 of every 6 units of s.get(11), which gives a short blink.
        oval(g,682264652,65,100,46,12); if(s.get(4)>0){ boolean blink=s.get(11)%6<.16; float h=blink?.8f:3; oval(g,-1426795119,78,87,3,h); oval(g,-1426795119,85,87,3,h); text(g,"z",105,65,10,-1427843151,false,false); }
        oval(g,rgb(182,175,147),38,106,22,12); oval(g,rgb(204,194,164),118,107,20,11); line(g,rgb(90,122,62),2.4f,104,31,107,16); g.save(); g.rotate(-30,107,21); oval(g,rgb(119,154,77),94,14,14,8); oval(g,rgb(153,178,94),107,16,13,7); g.restore();
        line(g,rgb(101,84,58),2,49,74,49,85); oval(g,352308064,36,78,25,25); oval(g,771738972,41,82,15,16); oval(g,rgb(255,219,121),45,85,7,9);
        // Translating, scaling and translating back scales each side entrance about its own base
        // point, so the door() artwork, which is anchored near (88,128), can be reused at any
        // size.
        for(int e=1;e<ENTRANCES.length/3;e++){ int i=e*3; float x=88+ENTRANCES[i],y=128+ENTRANCES[i+1],sc=ENTRANCES[i+2]; g.save(); g.translate(x,y); g.scale(sc,sc); g.translate(-88,-128); oval(g,608383266,43,105,92,26); oval(g,-6511492,36,66,104,62); oval(g,-4936306,43,61,90,57); door(); color(-14080737); g.drawPath(path,p); color(-8226208); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6); g.drawPath(path,p); p.setStyle(Paint.Style.FILL); oval(g,-3884646,41,101,18,12); oval(g,-5266043,120,101,15,11); g.restore(); }
        // While s.get(17) is positive, the title gives way to a larger birth message.
        text(g,s.get(17)>0?"+1 小蚂蚁诞生！":"TinyAnt",88,0,s.get(17)>0?13:11,GREEN,true,true); if(s.get(16)>0) text(g,"z z z",89,39,13,0xfff5ebcf,true,true);
        // The footer shows the ant count and s.get(1) out of a fixed 20.
        round(g,-348897492,13,172,150,27,10); text(g,s.count()+" 只  ·  "+(int)s.get(1)+" / 20",88,177,12,0xffffeec5,true,true); }
    /**
     * Only builds the arch in the shared path, spanning x 58 to 119 and y 57 to 113, and does not
     * draw it. The caller must fill or stroke the path straight away.
     */
    void door(){ path.reset(); path.moveTo(58,113); path.cubicTo(54,86,57,60,83,57); path.cubicTo(111,54,121,82,119,113); path.close(); }
    /**
     * The speckles are deterministic, so they stay still from frame to frame. For k = 1 and seed
     * 1, x = 17+(50%101)*.5 = 42 and y = 18+(90%103)*.5 = 63. The sizes cycle through .55, .82,
     * 1.09 and 1.36. The clip keeps the speckles inside the face.
     */
    void sugarFace(Canvas g,float[] pts,int base,int end,int seed){ path.reset(); path.moveTo(pts[0],pts[1]); for(int i=2;i<pts.length;i+=2) path.lineTo(pts[i],pts[i+1]); path.close(); color(base); p.setShader(new LinearGradient(20,20,57,69,base,end,Shader.TileMode.CLAMP)); g.drawPath(path,p); p.setShader(null); g.save(); g.clipPath(path); for(int k=0;k<100;k++){ float x=17+(k*37+seed*13)%101*.5f,y=18+(k*61+seed*29)%103*.5f,b=.55f+(k%4)*.27f; oval(g,k%4==0?898801556:k%3==0?1169934264:-1191182337,x,y,b,b*.8f); } g.restore(); }
    /**
     * The clip is the door arch plus a 440-wide band running from the sill (y-15) down to y+260.
     * With x = 88 and y = 128, the arch matches door() point for point, so ants show inside the
     * doorway and anywhere below it.
     */
    void clipMainDoor(Canvas g,float x,float y){ path.reset(); path.moveTo(x-30,y-15); path.cubicTo(x-34,y-42,x-31,y-68,x-5,y-71); path.cubicTo(x+23,y-74,x+33,y-46,x+31,y-15); path.lineTo(x+220,y-15); path.lineTo(x+220,y+260); path.lineTo(x-220,y+260); path.lineTo(x-220,y-15); path.close(); g.clipPath(path); }
    /**
     * Draws the cube resting flat, with no lift and no tilt.
     */
    void sugarCube(Canvas g,boolean eating,float p,float s){ sugarCube(g,eating,p,s,0,0); }
    /**
     * The shadow is drawn before the lift translation, so it stays on the ground while the cube
     * rises by lift*8. The tilt is in degrees about the cube centre (42,43). While eating, three
     * sparkle crosses bob at x = 16, 41 and 66.
     */
    void sugarCube(Canvas g,boolean eating,float p,float s,float lift,float tilt){ if(s<=0)return; g.save(); g.translate(42,43); g.scale(s,s); g.translate(-42,-43); oval(g,306006848,14,58,57,15); oval(g,339561280,19,61,46,9); g.translate(0,-lift*8); g.rotate(tilt,42,43); if(eating)for(int i=0;i<3;i++){ float x=16+i*25,y=12+(float)Math.sin(p*4+i)*3; line(g,-759572261,1.6f,x-3,y,x+3,y); line(g,-759572261,1.6f,x,y-3,x,y+3);} sugarFace(g,SUGAR_FRONT,-789527,-1906721,1); sugarFace(g,SUGAR_RIGHT,-1511963,-3352367,2); sugarFace(g,SUGAR_TOP,-266,-986135,3); poly(g,-1644063,31,22,34,21.5f,35,23,39,22.5f,40,18.8f,40,24.4f,36,26,33,25); poly(g,-1906460,59,24,62,26,62,29,65,30,60.5f,32.5f,58.8f,29); poly(g,-2234913,17.8f,35,18.8f,38,18,43,20,45,21.5f,42,20.5f,39); poly(g,-3286569,65.8f,42,63.7f,43.3f,64.3f,46,66,47,62,47.7f,61.6f,44.7f); poly(g,-1577755,41,61,41,64,44,66.5f,40,67.8f,38.5f,66.5f,37.5f,63.5f); poly(g,-1643549,18,65,20.5f,64,22,66,20.5f,68,18.5f,67.5f); poly(g,-723477,25,70,27,69,29,70.5f,28,73,25.5f,72.5f); poly(g,-1905947,61,63,64,62,65.5f,64,63,66,61.5f,65); poly(g,-854550,56,71,59,69.5f,61,71,59.5f,73,57,72.5f); line(g,1895825407,.7f,24,28.5f,29,28.4f); line(g,1895825407,.7f,44,46,43.6f,49); oval(g,-1191839762,16,61,1.6f,1.2f); oval(g,-1461655331,32,72,1.4f,1.1f); oval(g,-1191839762,67,59,1.8f,1.3f); g.restore(); }
    // each ant occupies 16 floats in the frame data, starting at index 32
    void colony(Canvas g,FrameData s,float x,float y,float w,float h,boolean overworld){
        // (ox,oy) is the offset that maps cave coordinates onto the cave's on-screen anchor
        // (s.get(12), s.get(13)). crowd picks a smaller sprite size as the colony grows, moving up
        // one step above 40, 250 and 1500 ants.
        float ox=s.get(12)-88,oy=s.get(13)-128; int crowd=s.count()>1500?3:s.count()>250?2:s.count()>40?1:0; float[] size={86,60,36,20};
        // Outside the overworld, the 176x206 cave panel is excluded, so ants never paint over it.
        g.save(); if(!overworld) g.clipOutRect(ox,oy,ox+176,oy+206);
        // Ants whose eating progress has reached .98, or that are nearly transparent, are skipped.
        // Others more than 45 units outside the view, about half a sprite, are culled.
        for(int i=0;i<s.count();i++){ int b=i*FramePool.STRIDE; float px=s.get(b+32),py=s.get(b+33),alpha=s.get(b+36); if(s.get(b+47)>=.98f||alpha<.01f)continue; if(px<x-45||px>x+w+45||py<y-45||py>y+h+45)continue;
            // Young ants use a smaller size class. For example, with 100 ants (crowd 1), age .5
            // (class 1) and hunger .5, the size is 36/86 × .76 ≈ .318 times the AntVisual factor.
            // While eating, the ant rises, its size blends toward 34/86 times s.get(31), and it
            // fades out over the second half of eat.
            float age=s.get(b+37),hunger=s.get(b+38),dir=s.get(b+34); int job=(int)s.get(b+40),variant=(int)s.get(b+46),species=(int)s.get(23),ageClass=age<.33f?2:age<1?1:0,scaleIndex=Math.min(3,crowd+ageClass); float scale=size[scaleIndex]/86f*(1-.48f*hunger)*(age>=1?.75f:1)*AntVisual.size(species,variant); float eat=s.get(b+47); if(eat>0){ py-=s.get(31)*18*eat; scale+=(s.get(31)*34/86f-scale)*eat; alpha*=1-Math.max(0,(eat-.5f)*2); }
            // A held ant's size is clamped between 32/86 and 45/86, and it floats up by carry*3.
            boolean held=s.get(b+45)<0; float carry=held?s.get(FramePool.HAUL_OFFSET + 3):0; if(held) scale=Math.max(32/86f,Math.min(45/86f,scale)); py-=carry*3;
            // Ants on jobs 5 and 6 are clipped to their own entrance's doorway, scaled by that
            // entrance's factor, the same shape as clipMainDoor.
            g.save(); if(job==5||job==6){int hole=(int)s.get(b+41); float hx=ox+88+ENTRANCES[hole*3],hy=oy+128+ENTRANCES[hole*3+1],hr=ENTRANCES[hole*3+2]; path.reset(); path.moveTo(hx-30*hr,hy-15*hr); path.cubicTo(hx-34*hr,hy-42*hr,hx-31*hr,hy-68*hr,hx-5*hr,hy-71*hr); path.cubicTo(hx+23*hr,hy-74*hr,hx+33*hr,hy-46*hr,hx+31*hr,hy-15*hr); path.lineTo(hx+220,hy-15*hr); path.lineTo(hx+220,hy+260); path.lineTo(hx-220,hy+260); path.lineTo(hx-220,hy-15*hr); path.close(); g.clipPath(path); }
            // Job 7 wobbles up to ±22 degrees and is drawn flattened. Opaque white plus the alpha
            // makes the bitmap draw at the ant's opacity. The hunger step picks a darker tint, up
            // to 15. &7 wraps the walk phase into the 8 frames; for example, a phase of 7 rad
            // gives 8, which wraps to 0. The filter is cleared afterwards because color() does not
            // reset it.
            g.translate(px,py); g.rotate((float)Math.toDegrees(dir)+(job==7?(float)Math.sin(s.get(b+43)*24)*22:0)); g.scale(scale*(1+carry*.07f),(job==7?.65f:1-carry*.18f)*scale); color(-1); p.setAlpha((int)(alpha*255)); p.setColorFilter(tints[(int)s.get(b+44)%10][Math.min(15,(int)(hunger*15))]); int frame=(int)(s.get(b+35)*8/(Math.PI*2))&7; g.drawBitmap(ants[AntVisual.model(species,variant,s.get(b+42)>0)][frame],-43,-43,p); p.setColorFilter(null);
            // A tint index of 10 or more adds a badge dot on the abdomen: violet for 10 to 19,
            // orange above that. A positive s.get(b+39) draws a white block just ahead of the
            // jaws.
            int badge=(int)s.get(b+44)/10; if(badge>0) oval(g,Color.argb((int)(alpha*255),badge==1?184:255,140,badge==1?235:64),-14.5f,-2.5f,5,5); if(s.get(b+39)>0){ poly(g,Color.argb((int)(alpha*255),246,249,242),29,-4,36,-4,36,4,29,4); line(g,Color.argb((int)(alpha*255),174,193,194),1,36,-4,36,4); }
            // t runs from 0 to 20 in a loop, so each of the three bubbles drifts forward and fades
            // its alpha from 230 down to 50.
            if(job==3&&s.get(b+45)>0) for(int k=0;k<3;k++){ float t=(s.get(11)*18+k*8)%20; oval(g,Color.argb((int)(230-t*9),240,248,244),27+t*.4f,-7+k*6-t*.2f,2.8f,2.8f); }
            g.restore(); }
        g.restore(); }
    /**
     * Draws the hero ant in the sugar cube's local space: its world position minus (s.get(14),
     * s.get(15)), shifted by the cube centre, and rotated by the same tilt about (42,43). It shows
     * only once its lift passes .5, fading in so that a lift of .75 gives alpha 127. At full
     * strength it is 34 units long. It uses tint step 0, with no hunger darkening.
     */
    void sugarCommander(Canvas g,FrameData s,float strength){ int hero=(int)s.get(FramePool.HAUL_OFFSET + 16); if(hero<0||hero>=s.count()||strength<=0)return; int b=hero*FramePool.STRIDE; float lift=s.get(b+47); if(lift<=.5f)return; float x=s.get(b+32)-s.get(14)+42,y=s.get(b+33)-s.get(15)+42-(lift*18+s.get(FramePool.HAUL_OFFSET + 3)*8)*strength; g.save(); g.rotate(s.get(FramePool.HAUL_OFFSET + 4),42,43); g.translate(x,y); g.rotate((float)Math.toDegrees(s.get(b+34))); float scale=strength*34/86f; g.scale(scale,scale); color(-1); p.setAlpha((int)(Math.min(1,(lift-.5f)*2)*255)); p.setColorFilter(tints[(int)s.get(b+44)%10][0]); int frame=(int)(s.get(b+35)*8/(Math.PI*2))&7; g.drawBitmap(ants[AntVisual.model((int)s.get(23),2,true)][frame],-43,-43,p); p.setColorFilter(null); g.restore(); }
}
