/*
 * libtinyant: the colony engine behind Engine.java. One Colony struct holds the whole state with
 * no pointers, so copy is a memcpy and save/restore write and read its fields as text. step
 * advances the simulation and writes the frame layout that FramePool describes.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAXA 1000
#define NFOOD 32
#define NRECT 32
#define NSAMPLE 2880
#define NRECORD 64
#define NPAYLOAD 256
#define HEADER 32
#define FOOD_OFFSET 16032
#define HAUL_OFFSET 16160
#define FLOATS 16184
#define CUBE 240.0f
#define NEEDED 20
#define PI 3.14159265f

/* per species: sway, stride, size, speed, appetite, brood */
static const float SPECIES_INFO[6][6] = {
    {1.0f, 1.0f, 1.00f, 1.00f, 1.00f, 1.00f}, {0.8f, 1.2f, 1.12f, 1.10f, 1.25f, 0.90f},
    {1.2f, 0.9f, 0.92f, 1.15f, 0.95f, 1.15f}, {0.6f, 0.8f, 1.08f, 0.85f, 0.80f, 0.95f},
    {1.4f, 1.3f, 0.96f, 1.30f, 1.10f, 0.85f}, {1.1f, 0.9f, 0.88f, 0.95f, 1.05f, 1.20f}};
static const int TINTS[10] = {(int)0xFFFFFFFF, (int)0xFFFFE9D2, (int)0xFFE2ECFF, (int)0xFFE6F5DA, (int)0xFFFFDCDC,
                              (int)0xFFF2E0FF, (int)0xFFFFF4C8, (int)0xFFD8F2F0, (int)0xFFEDEDED, (int)0xFFFFE0F0};
static const int TIERS[4] = {100, 200, 500, 1000};
static const float ENTRANCES[15] = {0, 0, 1, -58, 10, .55f, 56, 12, .5f, -34, 34, .42f, 40, 36, .4f};

enum { REST, OUT, HOME, EAT, BABY, FORM };
typedef struct {
    float x, y, head, phase, alpha, age, hunger, carry, wobble, nap, lift, tx, ty, timer, starve;
    int job, entrance, winged, role, variant, state;
} Ant;
typedef struct { float x, y, amount; int used; } Food;
typedef struct {
    uint64_t rng;
    char id[17];
    int round, count, peak, species, paused, ended, born, died, strategy[4], next[4], formations, hero;
    int haul, cubes, scouts_reported, tiers, shape, nrect, nhidden, nsample, nrecord, npayload;
    double run, sampleClock, usageClock, formationClock, statSeconds;
    float nestX, nestY, sugarX, sugarY, sugar, pool, stock, boost, flash, rear, lift, tilt, respawn, lastPop;
    float usage[60][3], window[3], low, high, rateLow, rateHigh;
    float rect[NRECT][4], hidden[NRECT][4];
    Ant ants[MAXA];
    Food food[NFOOD];
    double samples[NSAMPLE][12];
    char records[NRECORD][128];
    char payloads[NPAYLOAD][24];
    int payloadUsed[NPAYLOAD];
    float formationTime[2];
} Colony;

static float rnd(Colony *c) {
    c->rng ^= c->rng << 13; c->rng ^= c->rng >> 7; c->rng ^= c->rng << 17;
    return (float)((c->rng >> 11) % 1000000) / 1000000.0f;
}
static const float *info(Colony *c) { return SPECIES_INFO[c->species]; }
static float capacity(Colony *c) { float cap = 40 + c->count * 1.5f; return cap > 600 ? 600 : cap; }

/* the interval between two births; a store at 70 % and a running boost both speed it up */
static float rearing(Colony *c) {
    return 12 / (info(c)[5] * c->strategy[1] / 50.0f) / (c->stock >= capacity(c) * .7f ? 2 : 1) / (c->boost > 0 ? 1.6f : 1);
}

static void inside(Colony *c, float *x, float *y) {
    if (c->nrect == 0) return;
    int best = 0; float bestD = 1e30f;
    for (int i = 0; i < c->nrect; i++) {
        float *r = c->rect[i];
        if (*x >= r[0] && *x < r[2] && *y >= r[1] && *y < r[3]) return;
        float cx = fminf(fmaxf(*x, r[0]), r[2] - 1), cy = fminf(fmaxf(*y, r[1]), r[3] - 1);
        float d = (cx - *x) * (cx - *x) + (cy - *y) * (cy - *y);
        if (d < bestD) { bestD = d; best = i; }
    }
    float *r = c->rect[best];
    *x = fminf(fmaxf(*x, r[0] + 4), r[2] - 4); *y = fminf(fmaxf(*y, r[1] + 4), r[3] - 4);
}

static void randomPoint(Colony *c, float *x, float *y) {
    if (c->nrect == 0) { *x = 100 + rnd(c) * 300; *y = 100 + rnd(c) * 500; return; }
    float *r = c->rect[(int)(rnd(c) * c->nrect) % c->nrect];
    *x = r[0] + 60 + rnd(c) * fmaxf(1, r[2] - r[0] - 120); *y = r[1] + 80 + rnd(c) * fmaxf(1, r[3] - r[1] - 160);
}

static Ant *spawn(Colony *c, float age) {
    if (c->count >= MAXA) return NULL;
    Ant *a = &c->ants[c->count++];
    memset(a, 0, sizeof *a);
    a->x = c->nestX + (rnd(c) - .5f) * 30; a->y = c->nestY - 10 - rnd(c) * 10;
    a->head = rnd(c) * 2 * PI; a->alpha = 1; a->age = age; a->hunger = .2f;
    a->state = age < 1 ? BABY : REST; a->timer = 2 + rnd(c) * 6; a->variant = rnd(c) < .15f ? 1 : 0;
    a->role = (int)(rnd(c) * 10); a->winged = rnd(c) < .04f; a->entrance = (int)(rnd(c) * 5);
    a->tx = a->x; a->ty = a->y;
    if (c->count > c->peak) c->peak = c->count;
    return a;
}

static void kill(Colony *c, int i) {
    if (c->hero == i) c->hero = -1; else if (c->hero == c->count - 1) c->hero = i;
    c->ants[i] = c->ants[--c->count];
    c->died++;
}

static void fresh(Colony *c, int adults, float stock) {
    c->count = 0; c->peak = 0; c->born = c->died = 0; c->ended = 0; c->run = 0; c->sampleClock = 0;
    c->nsample = 0; c->stock = stock; c->hero = -1; c->haul = 0; c->lift = c->tilt = 0; c->respawn = 0;
    c->sugar = CUBE; c->boost = 0; c->rear = 0; c->statSeconds = 0; c->lastPop = adults; memset(c->usage, 0, sizeof c->usage);
    memset(c->food, 0, sizeof c->food); c->formations = 0; c->formationClock = 0; c->tiers = 0; c->pool = 0;
    for (int i = 0; i < adults; i++) spawn(c, 1.2f + rnd(c));
    c->low = c->high = adults; c->rateLow = c->rateHigh = 0;
}

static void archive(Colony *c) {
    if (c->nrecord == NRECORD) { memmove(c->records[0], c->records[1], sizeof c->records[0] * (NRECORD - 1)); c->nrecord--; }
    snprintf(c->records[c->nrecord++], 128, "%d,%s,%lld,%.1f,%d,%d,%d,%d,%d,%d,%d", c->round, c->id,
             (long long)time(NULL) * 1000, c->run, c->peak, c->born, c->died,
             c->strategy[0], c->strategy[1], c->strategy[2], c->strategy[3]);
}

static void sample(Colony *c) {
    if (c->nsample == NSAMPLE) { memmove(c->samples[0], c->samples[NSAMPLE / 2], sizeof c->samples[0] * (NSAMPLE / 2)); c->nsample = NSAMPLE / 2; }
    int adults = 0, babies = 0; float health = 0;
    for (int i = 0; i < c->count; i++) { if (c->ants[i].state == BABY) babies++; else adults++; health += 1 - c->ants[i].hunger; }
    double *s = c->samples[c->nsample++];
    float rate = c->lastPop > 0 ? (c->count - c->lastPop) * 100.0f / c->lastPop : 0;
    s[0] = c->run; s[1] = c->count; s[2] = rate; s[3] = c->low; s[4] = c->high; s[5] = c->rateLow < rate ? c->rateLow : rate;
    s[6] = c->rateHigh > rate ? c->rateHigh : rate; s[7] = adults; s[8] = babies; s[9] = (int)c->stock;
    s[10] = c->count ? (int)(health * 100 / c->count) : 0; s[11] = c->ended ? 2 : c->paused ? 1 : 0;
    c->lastPop = c->count; c->low = c->high = c->count; c->rateLow = c->rateHigh = rate;
}

static int steer(Ant *a, float tx, float ty, float speed, float dt) {
    float dx = tx - a->x, dy = ty - a->y, d = sqrtf(dx * dx + dy * dy);
    if (d < speed * dt + 2) { a->x = tx; a->y = ty; return 1; }
    a->head = atan2f(dy, dx); a->x += dx / d * speed * dt; a->y += dy / d * speed * dt;
    a->phase = fmodf(a->phase + speed * dt * .12f, 2 * PI);
    return 0;
}

static int nearestFood(Colony *c, Ant *a) {
    int best = -1; float bestD = 1e30f;
    for (int f = 0; f < NFOOD; f++) if (c->food[f].used) {
        float d = hypotf(c->food[f].x - a->x, c->food[f].y - a->y);
        if (d < bestD) { bestD = d; best = f; }
    }
    return best;
}

static void use(Colony *c, int kind, float amount) { c->usage[(int)c->usageClock % 60][kind] += amount; }

static const char *formation(Colony *c);
static void simulate(Colony *c, float dt) {
    const float *sp = info(c);
    float activity = c->strategy[0] / 50.0f, rear = c->strategy[2] / 50.0f, stamina = c->strategy[3] / 50.0f;
    float speed = 42 * sp[3] * (0.7f + 0.3f * activity) * (c->boost > 0 ? 1.6f : 1);
    c->run += dt; c->boost = fmaxf(0, c->boost - dt); c->flash = fmaxf(0, c->flash - dt);
    int second = (int)c->usageClock; c->usageClock += dt;
    if ((int)c->usageClock != second) { memset(c->usage[(int)c->usageClock % 60], 0, sizeof c->usage[0]); }
    c->statSeconds = fmin(60, c->statSeconds + dt);
    /* the first time the colony reaches 100, 200, 500 and 1000 ants, a harvest of 2000 or 3000 portions is promised */
    for (int t = 0; t < 4; t++) if (c->count >= TIERS[t] && !(c->tiers >> t & 1)) { c->tiers |= 1 << t; c->pool += rnd(c) < .5f ? 2000 : 3000; }
    /* the sugar cube comes back after it was used up: from the harvest near the nest while the store has room, else at a new place */
    if (c->sugar <= 0) {
        c->respawn += dt;
        if (c->respawn > 20) {
            if (c->pool > 0 && c->stock < capacity(c)) { c->sugar = fminf(c->pool, 1000); c->pool -= c->sugar; c->sugarX = c->nestX + 60 + rnd(c) * 60; c->sugarY = c->nestY + (rnd(c) - .5f) * 60; inside(c, &c->sugarX, &c->sugarY); }
            else { randomPoint(c, &c->sugarX, &c->sugarY); c->sugar = CUBE; }
            c->respawn = 0; c->haul = 0; c->scouts_reported = 0; c->cubes++;
        }
    }
    int atSugar = 0;
    for (int i = 0; i < c->count; i++) if (c->ants[i].state == EAT) atSugar++;
    /* haul: enough ants at a small cube lift it and carry the rest home */
    if (c->sugar > 0 && c->sugar < 60 && atSugar >= NEEDED && c->haul < 4) c->haul = 4;
    if (c->haul >= 4 && c->sugar > 0) {
        c->lift = fminf(1, c->lift + dt * .5f); c->tilt = sinf((float)c->run * 2) * 6;
        if (c->lift >= 1) {
            c->haul = 5;
            float dx = c->nestX - c->sugarX, dy = c->nestY - c->sugarY, d = hypotf(dx, dy);
            if (d < 20) { c->stock = fminf(capacity(c), c->stock + c->sugar); c->sugar = 0; c->haul = 6; c->lift = 0; c->tilt = 0; }
            else { c->sugarX += dx / d * speed * .4f * dt; c->sugarY += dy / d * speed * .4f * dt; }
        }
    }
    c->rear += dt;
    int babies = 0, adults = 0;
    for (int i = 0; i < c->count; i++) if (c->ants[i].state == BABY) babies++; else adults++;
    if (c->rear >= rearing(c) && c->stock >= 3 + adults && c->count < MAXA && (babies + 1) * 2 <= adults) {
        c->rear = 0; c->stock -= 3; use(c, 2, 3); spawn(c, 0); c->born++; c->flash = 1.5f;
    }
    for (int i = 0; i < c->count; i++) {
        Ant *a = &c->ants[i];
        a->hunger = fminf(1, a->hunger + dt * .004f * sp[4] * (a->state == OUT || a->state == HOME ? 1.5f : 1) / stamina);
        a->age += dt / (a->state == BABY ? 240 / (sp[5] * rear) : 1800);
        a->nap = 0; a->job = 0;
        if (a->state == BABY && a->age >= 1) { a->state = REST; a->timer = 3; }
        if (a->hunger >= 1) a->starve += dt; else a->starve = 0;
        if (a->starve > 40 || a->age > 4 + stamina) { kill(c, i--); continue; }
        /* eat from the stock at the nest when hungry */
        if (a->hunger > .6f && (a->state == REST || a->state == BABY) && c->stock >= 1) {
            float meal = a->state == BABY ? .5f : 1; c->stock -= meal; use(c, a->state == BABY ? 2 : 1, meal); a->hunger = .1f;
        }
        switch (a->state) {
        case BABY:
            if (steer(a, a->tx, a->ty, speed * .3f, dt)) { a->tx = c->nestX + (rnd(c) - .5f) * 60; a->ty = c->nestY + rnd(c) * 40; }
            break;
        case REST:
            a->timer -= dt; a->alpha = fminf(1, a->alpha + dt);
            steer(a, c->nestX + (a->role - 5) * 3, c->nestY - 8, speed * .5f, dt);
            if (a->timer < 2) a->job = 6, a->entrance = a->entrance % 5;
            if (a->timer <= 0 && (c->sugar > 0 || nearestFood(c, a) >= 0)) {
                int f = nearestFood(c, a);
                a->state = OUT;
                if (f >= 0 && (c->sugar <= 0 || rnd(c) < .5f)) { a->tx = c->food[f].x; a->ty = c->food[f].y; }
                else if (c->scouts_reported || a->role % 5 == 0) { a->tx = c->sugarX + (rnd(c) - .5f) * 50; a->ty = c->sugarY + (rnd(c) - .5f) * 30; }
                else randomPoint(c, &a->tx, &a->ty);
            } else if (a->timer <= 0) a->timer = 5 + rnd(c) * 10 / activity;
            break;
        case OUT: {
            if (!steer(a, a->tx, a->ty, speed, dt)) break;
            int f = nearestFood(c, a);
            if (f >= 0 && hypotf(c->food[f].x - a->x, c->food[f].y - a->y) < 6) {
                c->food[f].amount -= 1; a->carry = 1; a->state = HOME;
                if (c->food[f].amount <= 0) c->food[f].used = 0;
            } else if (c->sugar > 0 && hypotf(c->sugarX - a->x, c->sugarY - a->y) < 40) {
                if (!c->scouts_reported) { c->scouts_reported = 1; a->role = 10 + a->role % 10; if (c->hero < 0) c->hero = i; }
                a->state = EAT; a->timer = 3;
            } else if (c->sugar > 0 && hypotf(c->sugarX - a->x, c->sugarY - a->y) < 160) {
                a->tx = c->sugarX; a->ty = c->sugarY;
            } else if (rnd(c) < .3f) { a->state = HOME; } else randomPoint(c, &a->tx, &a->ty);
            break; }
        case EAT:
            a->job = 3; a->nap = 1; a->timer -= dt;
            if (c->haul >= 4) { a->nap = -1; a->x = c->sugarX + cosf(i) * 20; a->y = c->sugarY + sinf(i) * 12; break; }
            a->lift = i == c->hero ? 1 : fminf(.97f, 1 - a->timer / 3);
            if (c->sugar <= 0) { a->state = HOME; a->lift = 0; break; }
            if (a->timer <= 0) { c->sugar -= 1; a->carry = 1; a->state = HOME; a->lift = 0; if (a->hunger > .5f) a->hunger -= .3f; }
            break;
        case HOME:
            a->job = 0;
            if (steer(a, c->nestX, c->nestY - 6, speed * (a->carry > 0 ? .85f : 1), dt)) {
                if (a->carry > 0) { c->stock = fminf(capacity(c), c->stock + 1); }
                a->carry = 0; a->state = REST; a->timer = 4 + rnd(c) * 8 / activity; a->job = 5;
            }
            break;
        case FORM:
            a->job = 7; a->wobble += dt;
            steer(a, a->tx, a->ty, speed, dt);
            if ((a->timer -= dt) <= 0 || c->stock < capacity(c) * .6f) { a->state = REST; a->timer = 2; }
            break;
        }
        inside(c, &a->x, &a->y);
    }
    if (c->hero >= c->count) c->hero = -1;
    if (c->count < c->low) c->low = c->count;
    if (c->count > c->high) c->high = c->count;
    if (c->run - c->sampleClock >= 30) { c->sampleClock = c->run; sample(c); }
    /* formations also start on their own every 20-35 s when the colony is big and fed */
    if ((c->formationClock += dt) >= 20) { formation(c); c->formationClock = -rnd(c) * 15; }
    for (int g = 0; g < 2; g++) if (c->formationTime[g] > 0 && (c->formationTime[g] -= dt) <= 0) c->formations--;
    if (c->count == 0 && !c->ended) { c->ended = 1; archive(c); sample(c); }
}

/* shape s of 100 at t in [0,1), about one unit across: polygons, stars, roses, Lissajous knots and hearts, twenty of each */
static void outline(int s, float t, float *x, float *y) {
    int v = s / 5; float a = t * 2 * PI, r = .8f + v * .02f;
    switch (s % 5) {
    case 0: r *= cosf(PI / (3 + v)) / cosf(fmodf(a, 2 * PI / (3 + v)) - PI / (3 + v)); break;
    case 1: r *= .6f + .4f * cosf((3 + v % 10) * a); break;
    case 2: r *= .2f + .8f * fabsf(cosf((2 + v % 10) * a / 2)); break;
    case 3: *x = r * sinf((1 + v % 4) * a + PI / 2); *y = r * sinf((2 + v / 4) * a); return;
    case 4: *x = r * powf(sinf(a), 3); *y = -r * (13 * cosf(a) - 5 * cosf(2 * a) - 2 * cosf(3 * a) - cosf(4 * a)) / 16; return;
    }
    *x = cosf(a) * r; *y = sinf(a) * r;
}

static const char *formation(Colony *c) {
    if (c->count <= 500) return "超过500只后才能召集造型";
    if (c->stock < capacity(c) * .6f) return "储粮不足60%，先多搬些粮食";
    if (c->formations >= 2) return "已有两组造型在进行";
    int g = c->formationTime[0] > 0 ? 1 : 0, joined = 0;
    float cx, cy; randomPoint(c, &cx, &cy);
    for (int i = 0; i < c->count && joined < 100; i++) {
        Ant *a = &c->ants[i];
        if (a->state != REST || a->hunger > .6f) continue;
        float x, y; outline(c->shape, joined / 100.0f, &x, &y);
        a->state = FORM; a->timer = 30 + rnd(c) * 30; a->tx = cx + x * 80; a->ty = cy + y * 80; inside(c, &a->tx, &a->ty); joined++;
    }
    if (joined < 30) { for (int i = 0; i < c->count; i++) if (c->ants[i].state == FORM && c->ants[i].timer > 29) c->ants[i].state = REST; return "空闲的健康成员不够"; }
    c->formations++; c->formationTime[g] = 60; c->formationClock = 0; c->shape = (c->shape + 1) % 100;
    return "造型召集成功";
}

static void frame(Colony *c, float *f) {
    memset(f, 0, FLOATS * sizeof(float));
    int adults = 0, babies = 0, resting = 0, out = 0, carrying = 0, scouts = 0, commanders = 0, eating = 0;
    float health = 0;
    for (int i = 0; i < c->count; i++) {
        Ant *a = &c->ants[i]; float *o = f + HEADER + i * 16;
        if (a->state == BABY) babies++; else adults++;
        if (a->state == REST) resting++; else if (a->state != BABY) out++;
        if (a->carry > 0) carrying++;
        if (a->state == EAT) eating++;
        if (a->role >= 10 && a->role < 20) scouts++; else if (a->role >= 20) commanders++;
        health += 1 - a->hunger;
        o[0] = a->x; o[1] = a->y; o[2] = a->head; o[3] = a->phase; o[4] = a->alpha; o[5] = a->age; o[6] = a->hunger;
        o[7] = a->carry; o[8] = a->job; o[9] = a->entrance; o[10] = a->winged; o[11] = a->wobble; o[12] = a->role;
        o[13] = a->nap; o[14] = i == c->hero ? 2 : a->variant; o[15] = a->lift;
    }
    f[0] = c->count; f[1] = c->count / 20; f[2] = adults; f[3] = babies; f[4] = resting; f[5] = out; f[8] = carrying;
    f[11] = (float)c->run; f[12] = c->nestX; f[13] = c->nestY; f[14] = c->sugarX; f[15] = c->sugarY; f[16] = c->paused;
    f[17] = c->flash; f[18] = c->stock; f[19] = capacity(c); f[22] = c->count ? out * 100 / c->count : 0;
    f[23] = c->species; f[26] = c->count ? health * 100 / c->count : 0; f[27] = c->peak; f[29] = c->ended; f[30] = c->round;
    f[31] = c->sugar > 0 ? .45f + .55f * sqrtf(c->sugar / CUBE) : 0;
    for (int i = 0; i < NFOOD; i++) {
        float *o = f + FOOD_OFFSET + i * 4; Food *d = &c->food[i];
        o[0] = d->x; o[1] = d->y; o[2] = d->used ? d->amount : 0; o[3] = d->used ? 1 : -1;
    }
    float *h = f + HAUL_OFFSET;
    h[0] = c->sugar <= 0 ? 6 : c->haul >= 4 ? c->haul : eating > 0 ? 3 : c->scouts_reported ? 1 : 0;
    h[1] = eating / 20; h[2] = NEEDED; h[3] = c->lift; h[4] = c->tilt; h[7] = c->boost;
    h[10] = rearing(c); h[12] = h[23] = c->sugar; h[14] = scouts; h[15] = commanders;
    h[16] = c->hero; h[17] = c->scouts_reported ? 0 : 1; h[20] = 0; h[18] = c->scouts_reported; h[21] = eating;
    h[22] = c->stock >= capacity(c) * .7f;
}

/* ---- text save: every field in a fixed order ---- */
typedef struct { char *buf; size_t len, cap; } Out;
static void put(Out *o, const char *fmt, double v) {
    char tmp[64]; int n = snprintf(tmp, sizeof tmp, fmt, v);
    if (o->len + n + 2 > o->cap) { o->cap = (o->cap + n) * 2; o->buf = realloc(o->buf, o->cap); }
    memcpy(o->buf + o->len, tmp, n); o->len += n; o->buf[o->len++] = ' '; o->buf[o->len] = 0;
}
static void puts_(Out *o, const char *s) {
    size_t n = strlen(s);
    if (o->len + n + 2 > o->cap) { o->cap = (o->cap + n) * 2 + 64; o->buf = realloc(o->buf, o->cap); }
    memcpy(o->buf + o->len, s, n); o->len += n; o->buf[o->len++] = ' '; o->buf[o->len] = 0;
}
#define SCALARS(X) X(round) X(peak) X(species) X(paused) X(ended) X(born) X(died) X(strategy[0]) X(strategy[1]) \
    X(strategy[2]) X(strategy[3]) X(formations) X(hero) X(haul) X(cubes) X(scouts_reported) X(nrect) X(nhidden) X(tiers) X(shape)
#define REALS(X) X(run) X(sampleClock) X(usageClock) X(formationClock) X(statSeconds) X(nestX) X(nestY) X(sugarX) \
    X(sugarY) X(sugar) X(pool) X(stock) X(boost) X(flash) X(rear) X(lift) X(tilt) X(respawn) X(lastPop) X(low) X(high) \
    X(rateLow) X(rateHigh) X(formationTime[0]) X(formationTime[1])
#define ANTF(X) X(x) X(y) X(head) X(phase) X(alpha) X(age) X(hunger) X(carry) X(wobble) X(nap) X(lift) X(tx) X(ty) \
    X(timer) X(starve) X(job) X(entrance) X(winged) X(role) X(variant) X(state)

static char *encode(Colony *c) {
    Out o = {malloc(4096), 0, 4096}; o.buf[0] = 0;
    puts_(&o, "TA1"); puts_(&o, c->id);
#define W(f) put(&o, "%.17g", (double)c->f);
    SCALARS(W) REALS(W)
    put(&o, "%.0f", c->count);
    for (int i = 0; i < c->count; i++) {
#define WA(f) put(&o, "%.9g", (double)c->ants[i].f);
        ANTF(WA)
    }
    for (int i = 0; i < NFOOD; i++) { put(&o, "%.9g", c->food[i].x); put(&o, "%.9g", c->food[i].y); put(&o, "%.9g", c->food[i].amount); put(&o, "%.0f", c->food[i].used); }
    for (int i = 0; i < c->nrect; i++) for (int k = 0; k < 4; k++) put(&o, "%.9g", c->rect[i][k]);
    for (int i = 0; i < c->nhidden; i++) for (int k = 0; k < 4; k++) put(&o, "%.9g", c->hidden[i][k]);
    for (int i = 0; i < 60; i++) for (int k = 0; k < 3; k++) put(&o, "%.9g", c->usage[i][k]);
    put(&o, "%.0f", c->nsample);
    for (int i = 0; i < c->nsample; i++) for (int k = 0; k < 12; k++) put(&o, "%.17g", c->samples[i][k]);
    put(&o, "%.0f", c->nrecord);
    for (int i = 0; i < c->nrecord; i++) puts_(&o, c->records[i]);
    put(&o, "%.0f", c->npayload);
    for (int i = 0; i < c->npayload; i++) { puts_(&o, c->payloads[i]); put(&o, "%.0f", c->payloadUsed[i]); }
    return o.buf;
}

static int decode(Colony *c, const char *text) {
    char *p = (char *)text, *end;
    char word[128];
#define WORD(dst, n) do { while (*p == ' ') p++; size_t k = strcspn(p, " "); if (k == 0 || k >= (n)) return 0; memcpy(dst, p, k); dst[k] = 0; p += k; } while (0)
#define NUM(v) do { double d_ = strtod(p, &end); if (end == p || !isfinite(d_)) return 0; p = end; v = d_; } while (0)
    WORD(word, sizeof word); if (strcmp(word, "TA1")) return 0;
    WORD(c->id, sizeof c->id);
#define R(f) NUM(c->f);
    SCALARS(R) REALS(R)
    double n; NUM(n); if (n < 0 || n > MAXA) return 0; c->count = (int)n;
    for (int i = 0; i < c->count; i++) {
#define RA(f) NUM(c->ants[i].f);
        ANTF(RA)
    }
    for (int i = 0; i < NFOOD; i++) { NUM(c->food[i].x); NUM(c->food[i].y); NUM(c->food[i].amount); NUM(c->food[i].used); }
    if (c->nrect < 0 || c->nrect > NRECT || c->nhidden < 0 || c->nhidden > NRECT || c->species < 0 || c->species > 5) return 0;
    for (int i = 0; i < c->nrect; i++) for (int k = 0; k < 4; k++) NUM(c->rect[i][k]);
    for (int i = 0; i < c->nhidden; i++) for (int k = 0; k < 4; k++) NUM(c->hidden[i][k]);
    for (int i = 0; i < 60; i++) for (int k = 0; k < 3; k++) NUM(c->usage[i][k]);
    NUM(n); if (n < 0 || n > NSAMPLE) return 0; c->nsample = (int)n;
    for (int i = 0; i < c->nsample; i++) for (int k = 0; k < 12; k++) NUM(c->samples[i][k]);
    NUM(n); if (n < 0 || n > NRECORD) return 0; c->nrecord = (int)n;
    for (int i = 0; i < c->nrecord; i++) WORD(c->records[i], 128);
    NUM(n); if (n < 0 || n > NPAYLOAD) return 0; c->npayload = (int)n;
    for (int i = 0; i < c->npayload; i++) { WORD(c->payloads[i], 24); NUM(c->payloadUsed[i]); }
    if (c->hero >= c->count) c->hero = -1;
    return 1;
}

/* a payload is kind:amount:nonce:check; check binds the other three so a payload can't be altered */
static uint32_t check(int kind, int amount, const char *nonce) {
    char text[64]; snprintf(text, sizeof text, "tinyant/%d/%d/%s", kind, amount, nonce);
    uint32_t h = 2166136261u;
    for (char *s = text; *s; s++) { h ^= (unsigned char)*s; h *= 16777619u; }
    return h;
}

/* ---- JNI ---- */
#define FN(name) Java_cn_bratalin_tinyant_Engine_##name
#define C(h) ((Colony *)(intptr_t)(h))

JNIEXPORT jintArray JNICALL FN(tints)(JNIEnv *env, jclass k) {
    jintArray a = (*env)->NewIntArray(env, 10); (*env)->SetIntArrayRegion(env, a, 0, 10, TINTS); return a;
}
JNIEXPORT jfloatArray JNICALL FN(speciesInfo)(JNIEnv *env, jclass k) {
    jfloatArray a = (*env)->NewFloatArray(env, 36); (*env)->SetFloatArrayRegion(env, a, 0, 36, &SPECIES_INFO[0][0]); return a;
}
JNIEXPORT jfloatArray JNICALL FN(entrances)(JNIEnv *env, jclass k) {
    jfloatArray a = (*env)->NewFloatArray(env, 15); (*env)->SetFloatArrayRegion(env, a, 0, 15, ENTRANCES); return a;
}
JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass k, jint seed) {
    Colony *c = calloc(1, sizeof(Colony));
    if (!c) return 0;
    c->rng = 0x9E3779B97F4A7C15ull ^ (uint32_t)seed; if (!c->rng) c->rng = 1;
    for (int i = 0; i < 10; i++) rnd(c);
    snprintf(c->id, sizeof c->id, "%08x", (unsigned)(c->rng >> 20));
    for (int i = 0; i < 4; i++) c->strategy[i] = 50;
    c->round = 1; c->nestX = 200; c->nestY = 500; c->sugarX = 420; c->sugarY = 520;
    fresh(c, 3, 10);
    return (jlong)(intptr_t)c;
}
JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass k, jlong h) { free(C(h)); }
JNIEXPORT jlong JNICALL FN(copy)(JNIEnv *env, jclass k, jlong h) {
    Colony *c = malloc(sizeof(Colony)); if (!c) return 0; memcpy(c, C(h), sizeof(Colony)); return (jlong)(intptr_t)c;
}
JNIEXPORT void JNICALL FN(step)(JNIEnv *env, jclass k, jlong h, jdouble dt, jobject buffer) {
    Colony *c = C(h);
    if (!c->paused && !c->ended && dt > 0) {
        double left = dt;
        while (left > 1e-9) { double s = left > .1 ? .1 : left; simulate(c, (float)s); left -= s; }
    }
    float *f = (*env)->GetDirectBufferAddress(env, buffer);
    if (f) frame(c, f);
}
JNIEXPORT void JNICALL FN(command)(JNIEnv *env, jclass k, jlong h, jint tool, jfloat x, jfloat y) {
    Colony *c = C(h);
    switch (tool) {
    case 3: c->paused = !c->paused; break;
    case 4: c->nestX = x; c->nestY = y; break;
    case 5: c->sugarX = x; c->sugarY = y; c->haul = c->haul >= 4 ? 0 : c->haul; c->lift = 0; break;
    case 8: for (int i = 0; i < c->count; i++) { Ant *a = &c->ants[i]; if (a->state != BABY) { a->state = REST; a->carry = 0; a->timer = 1 + rnd(c) * 4; }
                a->x = a->tx = c->nestX + (rnd(c) - .5f) * 30; a->y = a->ty = c->nestY - 8; a->lift = 0; } break;
    case 9: if ((int)x >= 0 && (int)x < 6) c->species = (int)x; break;
    case 11: {
        if (c->ended) break;
        int loose = 0; for (int f = 0; f < NFOOD; f++) if (c->food[f].used) loose += (int)c->food[f].amount;
        int want = 3 + (int)(rnd(c) * 18); if (want > 100 - loose) want = 100 - loose;
        while (want > 0) {
            int slot = -1; for (int f = 0; f < NFOOD; f++) if (!c->food[f].used) { slot = f; break; }
            int n = want < 5 ? want : 1 + (int)(rnd(c) * 5);
            if (slot < 0) { c->food[(int)(rnd(c) * NFOOD) % NFOOD].amount += n; want -= n; continue; }
            float r = 60 + rnd(c) * 140, t = rnd(c) * 2 * PI;
            Food *d = &c->food[slot]; d->x = c->nestX + cosf(t) * r; d->y = c->nestY + sinf(t) * r * .6f; inside(c, &d->x, &d->y);
            d->amount = n; d->used = 1; want -= n;
        }
        break; }
    case 12: if (!c->ended) c->boost = fminf(60, c->boost + 20); break;
    }
}
JNIEXPORT void JNICALL FN(layout)(JNIEnv *env, jclass k, jlong h, jfloatArray bounds, jfloatArray hidden, jintArray sources) {
    Colony *c = C(h);
    int n = (*env)->GetArrayLength(env, bounds) / 4, m = (*env)->GetArrayLength(env, hidden) / 4;
    c->nrect = n > NRECT ? NRECT : n; c->nhidden = m > NRECT ? NRECT : m;
    (*env)->GetFloatArrayRegion(env, bounds, 0, c->nrect * 4, &c->rect[0][0]);
    (*env)->GetFloatArrayRegion(env, hidden, 0, c->nhidden * 4, &c->hidden[0][0]);
    for (int i = 0; i < c->count; i++) inside(c, &c->ants[i].x, &c->ants[i].y);
    for (int f = 0; f < NFOOD; f++) if (c->food[f].used) inside(c, &c->food[f].x, &c->food[f].y);
}
JNIEXPORT jdouble JNICALL FN(trendTime)(JNIEnv *env, jclass k, jlong h) {
    Colony *c = C(h); return c->nsample ? c->samples[c->nsample - 1][0] : 0;
}
static jdoubleArray columns(JNIEnv *env, Colony *c, int width) {
    jdoubleArray a = (*env)->NewDoubleArray(env, c->nsample * width);
    for (int i = 0; i < c->nsample; i++) (*env)->SetDoubleArrayRegion(env, a, i * width, width, c->samples[i]);
    return a;
}
JNIEXPORT jdoubleArray JNICALL FN(trend)(JNIEnv *env, jclass k, jlong h) { return columns(env, C(h), 7); }
JNIEXPORT jdoubleArray JNICALL FN(history)(JNIEnv *env, jclass k, jlong h) { return columns(env, C(h), 12); }
JNIEXPORT jdoubleArray JNICALL FN(foodUsage)(JNIEnv *env, jclass k, jlong h) {
    Colony *c = C(h); double sum[3] = {0, 0, 0}, u[5];
    for (int i = 0; i < 60; i++) for (int j = 0; j < 3; j++) sum[j] += c->usage[i][j];
    double span = c->statSeconds > 1 ? c->statSeconds : 1;
    u[1] = sum[1] / span; u[2] = sum[2] / span; u[0] = u[1] + u[2]; u[3] = c->statSeconds; u[4] = c->stock;
    jdoubleArray a = (*env)->NewDoubleArray(env, 5); (*env)->SetDoubleArrayRegion(env, a, 0, 5, u); return a;
}
JNIEXPORT jstring JNICALL FN(callFormation)(JNIEnv *env, jclass k, jlong h) { return (*env)->NewStringUTF(env, formation(C(h))); }
JNIEXPORT jstring JNICALL FN(formations)(JNIEnv *env, jclass k, jlong h) {
    Colony *c = C(h); char text[160]; int members = 0;
    for (int i = 0; i < c->count; i++) if (c->ants[i].state == FORM) members++;
    if (c->count <= 500) snprintf(text, sizeof text, "集体造型：%d / 500只后解锁", c->count);
    else snprintf(text, sizeof text, "集体造型：进行中%d组 · 参与%d只 · 储粮%d%%", c->formations, members, (int)(c->stock * 100 / capacity(c)));
    return (*env)->NewStringUTF(env, text);
}
JNIEXPORT jintArray JNICALL FN(foodSummary)(JNIEnv *env, jclass k, jlong h) {
    Colony *c = C(h); int s[5] = {c->sugar > 0 ? 1 : 0, (int)c->sugar, (int)c->pool, 0, 0};
    for (int i = 0; i < c->count; i++) {
        Ant *a = &c->ants[i];
        if (a->carry > 0 || a->state == EAT) s[4]++; else if (a->state == OUT) s[3]++;
    }
    jintArray a = (*env)->NewIntArray(env, 5); (*env)->SetIntArrayRegion(env, a, 0, 5, s); return a;
}
JNIEXPORT jstring JNICALL FN(historyKey)(JNIEnv *env, jclass k, jlong h) {
    char key[40]; snprintf(key, sizeof key, "%s:%d", C(h)->id, C(h)->round); return (*env)->NewStringUTF(env, key);
}
JNIEXPORT jstring JNICALL FN(records)(JNIEnv *env, jclass k, jlong h) {
    Colony *c = C(h); char *text = calloc(NRECORD, 130);
    for (int i = c->nrecord - 1; i >= 0; i--) { strcat(text, c->records[i]); if (i) strcat(text, "\n"); }
    jstring s = (*env)->NewStringUTF(env, text); free(text); return s;
}
JNIEXPORT jstring JNICALL FN(save)(JNIEnv *env, jclass k, jlong h) {
    char *text = encode(C(h)); jstring s = (*env)->NewStringUTF(env, text); free(text); return s;
}
JNIEXPORT jboolean JNICALL FN(restore)(JNIEnv *env, jclass k, jlong h, jstring data) {
    if (!data) return JNI_FALSE;
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    Colony *next = calloc(1, sizeof(Colony)); next->rng = C(h)->rng;
    int ok = decode(next, text);
    (*env)->ReleaseStringUTFChars(env, data, text);
    if (ok) memcpy(C(h), next, sizeof(Colony));
    free(next);
    return ok ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jstring JNICALL FN(exchangeTake)(JNIEnv *env, jclass k, jlong h, jint kind, jint amount) {
    Colony *c = C(h);
    if (amount < 1 || c->ended) return NULL;
    if (kind == 0) {
        if (amount > 100 || c->stock < amount) return NULL;
        c->stock -= amount;
    } else if (kind == 1) {
        int adults = 0, babies = 0, out = 0;
        for (int i = 0; i < c->count; i++) if (c->ants[i].state == BABY) babies++; else adults++;
        if (amount > 10 || adults - amount < 3 || adults - amount < babies * 2) return NULL;
        for (int i = c->count - 1; i >= 0 && out < amount; i--) if (c->ants[i].state == REST) { kill(c, i); c->died--; out++; }
        for (int i = c->count - 1; i >= 0 && out < amount; i--) if (c->ants[i].state != BABY) { kill(c, i); c->died--; out++; }
    } else return NULL;
    char payload[64];
    snprintf(payload, sizeof payload, "%d:%d:%08x%08x", kind, amount, (unsigned)(rnd(c) * 4294967295.0), (unsigned)(c->rng >> 32));
    char *nonce = strrchr(payload, ':') + 1;
    char full[80]; snprintf(full, sizeof full, "%s:%08x", payload, check(kind, amount, nonce));
    return (*env)->NewStringUTF(env, full);
}
JNIEXPORT jint JNICALL FN(exchangeReceive)(JNIEnv *env, jclass k, jlong h, jint kind, jint amount, jstring proof) {
    Colony *c = C(h);
    if (!proof || amount < 1 || c->ended) return 0;
    const char *text = (*env)->GetStringUTFChars(env, proof, NULL);
    int pk = -1, pa = 0; char nonce[24] = ""; unsigned sum = 0; int ok = 0;
    if (sscanf(text, "%d:%d:%16[0-9a-f]:%8x", &pk, &pa, nonce, &sum) == 4 && strlen(nonce) == 16 && pk == kind && check(pk, pa, nonce) == sum) ok = 1;
    (*env)->ReleaseStringUTFChars(env, proof, text);
    if (!ok) return 0;
    int slot = -1;
    for (int i = 0; i < c->npayload; i++) if (!strcmp(c->payloads[i], nonce)) slot = i;
    if (slot < 0) {
        if (c->npayload == NPAYLOAD) { memmove(c->payloads[0], c->payloads[1], 24 * (NPAYLOAD - 1)); memmove(c->payloadUsed, c->payloadUsed + 1, sizeof(int) * (NPAYLOAD - 1)); c->npayload--; }
        slot = c->npayload++; strcpy(c->payloads[slot], nonce); c->payloadUsed[slot] = 0;
    }
    int take = pa - c->payloadUsed[slot]; if (take > amount) take = amount;
    if (kind == 0) { int room = (int)(capacity(c) - c->stock); if (take > room) take = room; }
    else { if (take > MAXA - c->count) take = MAXA - c->count; }
    if (take <= 0) return 0;
    if (kind == 0) c->stock += take; else for (int i = 0; i < take; i++) spawn(c, 1.1f);
    c->payloadUsed[slot] += take;
    return take;
}
JNIEXPORT jintArray JNICALL FN(strategy)(JNIEnv *env, jclass k, jlong h) {
    jintArray a = (*env)->NewIntArray(env, 4); (*env)->SetIntArrayRegion(env, a, 0, 4, C(h)->strategy); return a;
}
JNIEXPORT jboolean JNICALL FN(restartStrategy)(JNIEnv *env, jclass k, jlong h, jintArray values) {
    Colony *c = C(h);
    if (!values || (*env)->GetArrayLength(env, values) != 4) return JNI_FALSE;
    int v[4]; (*env)->GetIntArrayRegion(env, values, 0, 4, v);
    for (int i = 0; i < 4; i++) if (v[i] < 10 || v[i] > 100) return JNI_FALSE;
    if (!c->ended) archive(c);
    memcpy(c->strategy, v, sizeof v);
    c->round++;
    fresh(c, 3, 10);
    return JNI_TRUE;
}
