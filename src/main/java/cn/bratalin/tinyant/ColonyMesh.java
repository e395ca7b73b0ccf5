/*
 * Builds one frame's vertex data for the colony view from a FrameData snapshot as a flat float
 * array of textured, tinted, rotated quads. build resets the counters and may emit a cave
 * backdrop. It then emits each visible ant's sprite and its optional overlay quads, and finally up
 * to 32 small extra sprites. Every shape goes through quad, which turns a centred rectangle into
 * four vertices written by vertex. The renderer uploads vertices up to used and relies on the cave
 * quad, when present, being quad 0.
 */
package cn.bratalin.tinyant;

final class ColonyMesh {
    /**
     * Floats per vertex are x, y, u, v, four tint channels and a tunnel value, so one quad takes
     * 36 floats.
     */
    static final int ELEMENTS = 9;
    /**
     * This is the capacity in quads, giving 6033 * 4 * 9 = 217188 floats. quad does not check it,
     * so a frame must stay within this many quads or vertex throws ArrayIndexOutOfBoundsException.
     */
    static final int MAX_QUADS = 6033;
    /**
     * Base sprite sizes in world units, indexed by crowd level plus age class and capped at index 3.
     */
    private static final float[] SIZES = new float[]{86.0F, 60.0F, 36.0F, 20.0F};
    final float[] vertices = new float[MAX_QUADS * 4 * ELEMENTS];
    /**
     * Packed RGB colours indexed by role % 10, cloned so later changes to the caller's array do
     * not reach the mesh.
     */
    final int[] tints;
    /**
     * Counts floats written so far in this build, not quads or vertices.
     */
    int used;
    int visibleAnts;
    /**
     * Set to 4 when the cave quad was emitted in this build, else 0.
     */
    int caveVertices;

    ColonyMesh(int[] tints) {
        this.tints = tints.clone();
    }

    /**
     * The viewport arguments are in world units. Each element is culled against the viewport, with
     * a margin, before any quad is written.
     */
    void build(FrameData frame, float viewportX, float viewportY, float viewportWidth, float viewportHeight) {
        // Only the counters restart, so stale floats past used from the previous frame are ignored
        // rather than cleared.
        used = 0;
        visibleAnts = 0;
        caveVertices = 0;
        float cx = frame.get(12) - 88.0F;
        float cy = frame.get(13) - 128.0F;
        // The cave box spans 176 x 206 from (cx, cy). It is emitted before any ant so the renderer
        // can draw the first six indices with the cave texture.
        if (cx + 176.0F >= viewportX && cy + 206.0F >= viewportY && cx <= viewportX + viewportWidth && cy <= viewportY + viewportHeight) {
            caveVertices = 4;
            // The centre is cx + 88, cy + 103 (half of 206). The source rectangle at 0, 1728 of
            // size 176 x 206 is remapped by the renderer's uvTransform onto the separate cave
            // texture.
            quad(cx + 88.0F, cy + 103.0F, 176.0F, 206.0F, 0.0F, 0.0F, 1728.0F, 176.0F, 206.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F);
        }

        // Crowd level comes from the ant count: over 1500 gives 3, over 250 gives 2, over 40 gives
        // 1, else 0. Higher levels pick smaller sprites.
        int crowd = frame.count() > 1500 ? 3 : (frame.count() > 250 ? 2 : (frame.count() > 40 ? 1 : 0));
        int species = (int) frame.get(23);

        for (int i = 0; i < frame.count(); ++i) {
            // Each ant record is 16 floats starting at index 32.
            int o = FramePool.STRIDE * i;
            float x = frame.get(o + 32);
            float y = frame.get(o + 33);
            float alpha = frame.get(o + 36);
            // Skips ants whose o + 47 value reaches 0.98, ants that are nearly transparent, and
            // ants whose centre lies more than 45 units outside the viewport.
            if (!(frame.get(o + 47) >= 0.98F) && !(alpha < 0.01F) && !(x < viewportX - 45.0F) && !(y < viewportY - 45.0F) && !(x > viewportX + viewportWidth + 45.0F) && !(y > viewportY + viewportHeight + 45.0F)) {
                ++visibleAnts;
                float age = frame.get(o + 37);
                float hunger = frame.get(o + 38);
                float angle = frame.get(o + 34);
                int state = (int) frame.get(o + 40);
                int variant = (int) frame.get(o + 46);
                // smaller sprites for crowded colonies and young ants
                int ageClass = age < 0.33F ? 2 : (age < 1.0F ? 1 : 0);
                // Example: 300 ants (level 2) and age 0.5 (age class 1) give index 3, so 20 units.
                // Hunger 1 multiplies that by 0.52, and age of 1 or more by 0.75, before the
                // AntVisual.size factor.
                float size = SIZES[Math.min(3, crowd + ageClass)] * (1.0F - 0.48F * hunger) * (age >= 1.0F ? 0.75F : 1.0F) * AntVisual.size(species, variant);
                float pile = frame.get(o + 47);
                // As pile goes from 0 to 1, the ant rises by up to 18 * frame.get(31) and its size
                // moves linearly toward 34 * frame.get(31). Alpha fades only in the upper half, so
                // pile 0.75 halves it.
                if (pile > 0.0F) {
                    y -= 18.0F * frame.get(31) * pile;
                    size += (34.0F * frame.get(31) - size) * pile;
                    alpha *= 1.0F - Math.max(0.0F, (pile - 0.5F) * 2.0F);
                }

                boolean asleep = frame.get(o + 45) < 0.0F;
                float nap = asleep ? frame.get(FramePool.HAUL_OFFSET + 3) : 0.0F;
                if (asleep) {
                    // Sleeping ants are clamped to 32..45 units whatever the crowd level, and nap
                    // then widens, flattens and lifts them.
                    size = Math.max(32.0F, Math.min(45.0F, size));
                    y -= 3.0F * nap;
                }

                if (state == 7) {
                    // State 7 wobbles the heading by up to 0.384 radians, and its height is later
                    // squashed to 0.65.
                    angle += (float) Math.sin(frame.get(o + 43) * 24.0F) * 0.384F;
                }

                // one of eight facing directions
                int pose = ((int) (frame.get(o + 35) * 8.0F / (Math.PI * 2))) & 7;
                int model = AntVisual.model(species, variant, frame.get(o + 42) > 0.0F);
                int sprite = model * 8 + pose;
                int role = (int) frame.get(o + 44);
                // role packs two values: the ones digit picks the tint and the tens digit the
                // marker. Role 13 uses tints[3] and marker 1.
                int marker = role / 10;
                int tint = tints[role % 10];
                // Each channel is darkened by hunger; hunger 1 scales it by 1 - 75/255, about 0.71.
                float tr = (tint >> 16 & 255) / 255.0F * (1.0F - hunger * 75.0F / 255.0F);
                float tg = (tint >> 8 & 255) / 255.0F * (1.0F - hunger * 75.0F / 255.0F);
                float tb = (tint & 255) / 255.0F * (1.0F - hunger * 75.0F / 255.0F);
                float width = size * (1.0F + 0.07F * nap);
                float height = size * (state == 7 ? 0.65F : 1.0F - 0.18F * nap);
                // Atlas cells are 90 pixels wide, 16 per row, with a 2-pixel inset and an 86-pixel
                // sprite, so sprite 21 maps to (452, 92).
                float u = 2.0F + sprite % 16 * 90;
                float v = 2.0F + sprite / 16 * 90;
                // The last argument is 0 except in states 5 and 6, where it becomes frame.get(o +
                // 41) + 1. The fragment shader clips against door i when that value lies within
                // 0.5 of i + 1.
                quad(x, y, width, height, angle, u, v, 86.0F, 86.0F, tr, tg, tb, alpha, state != 5 && state != 6 ? 0.0F : frame.get(o + 41) + 1.0F);
                if (marker > 0) {
                    // scale relates offsets to the sprite's size against the full 86 units. The
                    // marker sits 12 scaled units behind the centre along the heading and is
                    // coloured by whether marker is 1.
                    float scale = size / 86.0F;
                    float hx = x + (float) Math.cos(angle) * -12.0F * scale;
                    float hy = y + (float) Math.sin(angle) * -12.0F * scale;
                    float r = marker == 1 ? 0.72F : 1.0F;
                    float g = 0.55F;
                    float b = marker == 1 ? 0.92F : 0.25F;
                    quad(hx, hy, 5.0F * scale, 5.0F * scale, angle, 1800.0F, 2.0F, 16.0F, 16.0F, r, g, b, alpha, state != 5 && state != 6 ? 0.0F : frame.get(o + 41) + 1.0F);
                }

                if (frame.get(o + 39) > 0.0F) {
                    float scale = size / 86.0F;
                    // This 7 x 8 quad sits 32.5 scaled units ahead of the centre and reuses the 16
                    // x 16 atlas patch at (1800, 2) in white.
                    quad(x + (float) Math.cos(angle) * 32.5F * scale, y + (float) Math.sin(angle) * 32.5F * scale, 7.0F * scale, 8.0F * scale, angle, 1800.0F, 2.0F, 16.0F, 16.0F, 1.0F, 1.0F, 1.0F, alpha, state != 5 && state != 6 ? 0.0F : frame.get(o + 41) + 1.0F);
                }

                if (frame.get(o + 45) > 0.0F) {
                    for (int piece = 0; piece < 3; ++piece) {
                        // rise cycles through 0..20 as frame.get(11) advances, and each of the
                        // three pieces is 8 units further in phase, so they stay staggered.
                        float rise = (frame.get(11) * 18.0F + piece * 8) % 20.0F;
                        float scale = size / 86.0F;
                        float lx = (27.0F + rise * 0.4F) * scale;
                        float ly = (piece * 6 - 7.0F - rise * 0.2F) * scale;
                        float cos = (float) Math.cos(angle);
                        float sin = (float) Math.sin(angle);
                        // Offsets are rotated by the heading into world space. Alpha falls from
                        // 230/255 at rise 0 toward 50/255 as rise nears 20, and these pieces are
                        // never tunnel-clipped.
                        quad(x + lx * cos - ly * sin, y + lx * sin + ly * cos, 2.8F * scale, 2.8F * scale, 0.0F, 1800.0F, 2.0F, 16.0F, 16.0F, 1.0F, 1.0F, 1.0F, (230.0F - rise * 9.0F) / 255.0F, 0.0F);
                    }
                }
            }
        }

        for (int i = 0; i < 32; ++i) {
            int o = FramePool.FOOD_OFFSET + i * 4;
            // Reads up to 32 entries of 4 floats from index 16032. An entry is drawn only when its
            // third value is positive, its fourth is non-negative and its point lies within 10
            // units of the viewport.
            if (frame.get(o + 2) > 0.0F && frame.get(o + 3) >= 0.0F && frame.get(o) > viewportX - 10.0F && frame.get(o) < viewportX + viewportWidth + 10.0F && frame.get(o + 1) > viewportY - 10.0F && frame.get(o + 1) < viewportY + viewportHeight + 10.0F) {
                quad(frame.get(o), frame.get(o + 1), 13.0F, 13.0F, 0.0F, 1800.0F, 2.0F, 16.0F, 16.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F);
            }
        }

    }

    /**
     * With angle 0 and y growing downward, the four vertices go top-left, top-right, bottom-right,
     * bottom-left, and the renderer's indices split them into triangles 0-1-2 and 0-2-3. Source
     * coordinates are atlas pixels divided by 2048.
     */
    void quad(float x, float y, float width, float height, float angle, float sourceX, float sourceY, float sourceWidth, float sourceHeight, float red, float green, float blue, float alpha, float tunnel) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float ux = cos * width / 2.0F;
        float uy = sin * width / 2.0F;
        float vx = -sin * height / 2.0F;
        float vy = cos * height / 2.0F;
        float u1 = sourceX / 2048.0F;
        float v1 = sourceY / 2048.0F;
        float u2 = (sourceX + sourceWidth) / 2048.0F;
        float v2 = (sourceY + sourceHeight) / 2048.0F;
        this.vertex(x - ux - vx, y - uy - vy, u1, v1, red, green, blue, alpha, tunnel);
        this.vertex(x + ux - vx, y + uy - vy, u2, v1, red, green, blue, alpha, tunnel);
        this.vertex(x + ux + vx, y + uy + vy, u2, v2, red, green, blue, alpha, tunnel);
        this.vertex(x - ux + vx, y - uy + vy, u1, v2, red, green, blue, alpha, tunnel);
    }

    void vertex(float x, float y, float u, float v, float red, float green, float blue, float alpha, float tunnel) {
        // position, texture coordinate, premultiplied tint, tunnel index
        vertices[this.used++] = x;
        vertices[this.used++] = y;
        vertices[this.used++] = u;
        vertices[this.used++] = v;
        // Multiplying by alpha matches the renderer's blend function, which adds the source colour
        // unscaled.
        vertices[this.used++] = red * alpha;
        vertices[this.used++] = green * alpha;
        vertices[this.used++] = blue * alpha;
        vertices[this.used++] = alpha;
        vertices[this.used++] = tunnel;
    }
}
