/*
 * Draws the colony with OpenGL ES 2.0. create compiles the shader pair, builds a sprite atlas
 * texture and a separate cave texture, allocates three vertex buffers and one shared index buffer,
 * and sets premultiplied blending. Each draw takes a frame from the engine's pool and has
 * ColonyMesh build quads for the pane's world viewport. It then uploads them to the next vertex
 * buffer in rotation and issues up to two indexed draws, the first for the cave quad with the cave
 * texture. create needs a current GL context before draw, and resize must set a non-zero size for
 * anything to appear.
 */
package cn.bratalin.tinyant;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

final class ColonyRenderer {
    /**
     * Subtracting the viewport origin and dividing by its size maps world positions to 0..1. x
     * then becomes -1..1 and y is flipped, so world y grows downward on screen. uv is scaled and
     * offset by u_uvTransform, and the world position is passed on for tunnel clipping.
     */
    private static final String VERTEX = "attribute vec2 a_position;attribute vec2 a_uv;attribute vec4 a_tint;attribute float a_tunnel;uniform vec4 u_viewport;uniform vec4 u_uvTransform;varying vec2 v_uv;varying vec4 v_tint;varying vec2 v_world;varying float v_tunnel;void main(){vec2 p=(a_position-u_viewport.xy)/u_viewport.zw;gl_Position=vec4(p.x*2.0-1.0,1.0-p.y*2.0,0.0,1.0);v_uv=a_uv*u_uvTransform.xy+u_uvTransform.zw;v_tint=a_tint;v_world=a_position;v_tunnel=a_tunnel;}";
    /**
     * When v_tunnel is within 0.5 of i + 1 for i in 0..4, the fragment is moved into door i's
     * frame: cave origin plus (88, 128) plus the door's xy, divided by its z. Below y -15 only a
     * band 30 wide either side survives, narrowing along a circular arc from -43 to -71, and
     * anything under -71 is discarded.
     */
    private static final String FRAGMENT = "precision mediump float;uniform sampler2D u_texture;uniform vec2 u_cave;uniform vec3 u_doors[5];varying vec2 v_uv;varying vec4 v_tint;varying vec2 v_world;varying float v_tunnel;void main(){if(v_tunnel>0.5){for(int i=0;i<5;i++){if(abs(v_tunnel-float(i+1))<0.5){vec2 p=(v_world-u_cave-vec2(88.0,128.0)-u_doors[i].xy)/u_doors[i].z;if(p.y<-15.0){if(p.y<-71.0)discard;float radius=p.y<-43.0?30.0*sqrt(max(0.0,1.0-pow((-43.0-p.y)/28.0,2.0))):30.0;if(abs(p.x)>radius)discard;}}}}gl_FragColor=texture2D(u_texture,v_uv)*v_tint;}";
    final Engine engine;
    final ScreenMap.Pane pane;
    /**
     * Pixels per world unit, so the world viewport is width / scale by height / scale.
     */
    final float scale;
    final ColonyMesh mesh = new ColonyMesh(Engine.tints());
    /**
     * Direct native-order buffer sized to the mesh array at 4 bytes per float, used to hand vertex
     * data to glBufferSubData.
     */
    final FloatBuffer vertices;
    /**
     * Three buffer objects used in rotation, one per drawn frame.
     */
    final int[] vertexBuffers = new int[3];
    int indexBuffer;
    int texture;
    int caveTexture;
    int program;
    int position;
    int uv;
    int tint;
    int tunnel;
    int viewport;
    int caveOrigin;
    int uvTransform;
    Bitmap cave;
    Canvas caveCanvas;
    /**
     * Holds the uptimeMillis of the last cave texture refresh; resetting it to 0 forces a refresh
     * on the first draw after create.
     */
    long lastCave;
    Art art;
    /**
     * Index of the vertex buffer used by the latest draw, cycling 0, 1, 2.
     */
    int bufferCursor;
    int width;
    int height;
    int visibleAnts;
    long buildNanos;

    ColonyRenderer(Engine engine, ScreenMap.Pane pane, float scale) {
        this.vertices = ByteBuffer.allocateDirect(this.mesh.vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.engine = engine;
        this.pane = pane;
        this.scale = scale;
    }

    /**
     * Compiles one shader of the given kind and returns its handle. A failed compile status throws
     * IllegalStateException carrying the info log.
     */
    static int shader(int kind, String source) {
        int shader = GLES20.glCreateShader(kind);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException(GLES20.glGetShaderInfoLog(shader));
        } else {
            return shader;
        }
    }

    /**
     * Sets up GL state for a context and can run again after the context is recreated. Art and the
     * cave bitmap are made only on the first call, while the program, textures and buffers are
     * generated on every call.
     */
    void create() {
        this.lastCave = 0L;
        int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT);
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vertex);
        GLES20.glAttachShader(this.program, fragment);
        GLES20.glLinkProgram(this.program);
        // Deleting after linking only flags the shaders; GL keeps them while they stay attached to
        // the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(this.program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException(GLES20.glGetProgramInfoLog(this.program));
        } else {
            this.position = GLES20.glGetAttribLocation(this.program, "a_position");
            this.uv = GLES20.glGetAttribLocation(this.program, "a_uv");
            this.tint = GLES20.glGetAttribLocation(this.program, "a_tint");
            this.tunnel = GLES20.glGetAttribLocation(this.program, "a_tunnel");
            this.viewport = GLES20.glGetUniformLocation(this.program, "u_viewport");
            this.caveOrigin = GLES20.glGetUniformLocation(this.program, "u_cave");
            this.uvTransform = GLES20.glGetUniformLocation(this.program, "u_uvTransform");
            GLES20.glUseProgram(this.program);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "u_texture"), 0);
            // Uploads five vec3 values from Art.ENTRANCES, which the fragment shader reads as a
            // door offset in xy and a scale in z.
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(this.program, "u_doors[0]"), 5, Art.ENTRANCES, 0);
            if (this.art == null) {
                this.art = new Art();
                this.cave = Bitmap.createBitmap(176, 206, Bitmap.Config.ARGB_8888);
                this.caveCanvas = new Canvas(this.cave);
            }

            // ant sprites packed 16 per row in 90px cells, plus a small marker sprite at (1800, 2)
            Bitmap atlas = Bitmap.createBitmap(2048, 2048, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(atlas);

            // Sprite o goes to cell (o % 16, o / 16) with a 2-pixel inset, matching ColonyMesh's u
            // and v formulas. For example, model 2, pose 5 is sprite 21 at (452, 92).
            for (int o = 0; o < AntVisual.MODELS * 8; ++o) {
                canvas.drawBitmap(this.art.ants[o / 8][o % 8], o % 16 * 90 + 2, o / 16 * 90 + 2, null);
            }

            // These polygons fill the patch from x 1800 to 1816 that ColonyMesh samples as its 16
            // x 16 overlay sprite.
            this.art.poly(canvas, -460045, 1800.0F, 4.0F, 1811.0F, 4.0F, 1811.0F, 17.0F, 1800.0F, 17.0F);
            this.art.poly(canvas, -4600370, 1811.0F, 4.0F, 1816.0F, 2.0F, 1816.0F, 15.0F, 1811.0F, 17.0F);
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            this.texture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, atlas, 0);
            // The atlas bitmap is no longer needed after upload. The cave bitmap, by contrast, is
            // kept for later texSubImage2D refreshes.
            atlas.recycle();
            GLES20.glGenTextures(1, ids, 0);
            this.caveTexture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.caveTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.cave, 0);
            GLES20.glGenBuffers(3, this.vertexBuffers, 0);
            for (int buffer : this.vertexBuffers) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
                // Each vertex buffer is sized for the full MAX_QUADS mesh with no data, so draw
                // can always write into it with glBufferSubData from offset 0.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.mesh.vertices.length * 4, null, GLES20.GL_STREAM_DRAW);
            }

            // two triangles per quad
            ShortBuffer indexData = ByteBuffer.allocateDirect(ColonyMesh.MAX_QUADS * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();

            for (int i = 0; i < ColonyMesh.MAX_QUADS; ++i) {
                int base = i * 4;
                indexData.put((short) base).put((short) (base + 1)).put((short) (base + 2)).put((short) base).put((short) (base + 2)).put((short) (base + 3));
            }

            // Sets the limit to the written length, so remaining() gives all 36198 shorts.
            ((Buffer) indexData).flip();
            GLES20.glGenBuffers(1, ids, 0);
            this.indexBuffer = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexData.remaining() * 2, indexData, GLES20.GL_STATIC_DRAW);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Source factor one with one-minus-source-alpha matches the premultiplied colours
            // written by ColonyMesh.vertex. With depth testing off, quads layer in submission
            // order.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        }
    }

    void resize(int width, int height) {
        // A zero width or height makes draw only clear the screen.
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    void draw() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // With no size yet, or no frame from the pool, the screen is only cleared.
        if (this.width != 0 && this.height != 0) {
            FramePool.Frame frame = this.engine.frames.acquire();
            if (frame != null) {
                try {
                    long nanos = System.nanoTime();
                    // Viewport size in world units: a 1080-pixel width at scale 2.5 gives 432
                    // units.
                    this.mesh.build(frame, this.pane.x, this.pane.y, this.width / this.scale, this.height / this.scale);
                    this.buildNanos = System.nanoTime() - nanos;
                    this.visibleAnts = this.mesh.visibleAnts;
                    if (this.mesh.used != 0) {
                        GLES20.glUseProgram(this.program);
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        ((Buffer) this.vertices).clear();
                        this.vertices.put(this.mesh.vertices, 0, this.mesh.used);
                        ((Buffer) this.vertices).flip();
                        // Advances to the next of the three buffers before uploading, so
                        // consecutive draws never write the same buffer object.
                        this.bufferCursor = (this.bufferCursor + 1) % 3;
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffers[this.bufferCursor]);
                        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, this.mesh.used * 4, this.vertices);
                        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
                        GLES20.glUniform4f(this.viewport, this.pane.x, this.pane.y, this.width / this.scale, this.height / this.scale);
                        // Uses the same cave origin formula as ColonyMesh, so the shader's door
                        // positions line up with the cave quad.
                        GLES20.glUniform2f(this.caveOrigin, frame.get(12) - 88.0F, frame.get(13) - 128.0F);
                        // Offsets are in floats within the interleaved vertex: position 0, uv 2,
                        // tint 4, tunnel 8.
                        this.attribute(this.position, 2, 0);
                        this.attribute(this.uv, 2, 2);
                        this.attribute(this.tint, 4, 4);
                        this.attribute(this.tunnel, 1, 8);
                        if (this.mesh.caveVertices > 0) {
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.caveTexture);
                            long time = SystemClock.uptimeMillis();
                            // The cave bitmap is redrawn and re-uploaded at most every 200 ms;
                            // between refreshes the last upload is reused.
                            if (time - this.lastCave >= 200L) {
                                this.cave.eraseColor(0);
                                this.art.cave(this.caveCanvas, frame);
                                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, this.cave);
                                this.lastCave = time;
                            }

                            // maps the cave quad's atlas coordinates onto the separate cave texture
                            GLES20.glUniform4f(this.uvTransform, 2048.0F / 176, 2048.0F / 206, 0.0F, -1728.0F / 206);
                            // Draws only the first six indices, which form quad 0, the cave quad
                            // whenever caveVertices is set.
                            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
                        }

                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture);
                        GLES20.glUniform4f(this.uvTransform, 1.0F, 1.0F, 0.0F, 0.0F);
                        // quads counts every quad, including the cave one, at 36 floats each. For
                        // example, used 3636 with a cave gives 101 quads, so 600 indices are drawn
                        // from byte offset 12 (6 shorts of 2 bytes).
                        int caves = this.mesh.caveVertices / 4;
                        int quads = this.mesh.used / ColonyMesh.ELEMENTS / 4;
                        int indices = quads * 6;
                        if (indices > caves * 6) {
                            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices - caves * 6, GLES20.GL_UNSIGNED_SHORT, caves * 6 * 2);
                        }
                    }
                } finally {
                    // The frame goes back to the pool even if building or drawing throws.
                    this.engine.frames.release(frame);
                }

            }
        }
    }

    /**
     * Recycles the cave bitmap and every ant bitmap held by Art.
     */
    void close() {
        if (this.cave != null) {
            this.cave.recycle();
        }

        if (this.art != null) {
            for (Bitmap[] row : this.art.ants) {
                for (Bitmap bitmap : row) bitmap.recycle();
            }
        }

    }

    /**
     * Points an attribute at the currently bound vertex buffer with a 36-byte stride (9 floats).
     * offset is given in floats and converted to bytes.
     */
    void attribute(int location, int size, int offset) {
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, ColonyMesh.ELEMENTS * 4, offset * 4);
    }
}
