/*
 * NewTunerNative: JNI side of com.dormerex.NewTuner.NativeBridge.
 *  - pitch detection (YIN, YIN with fine lag search, normalized autocorrelation)
 *  - spectrum analyser (Hann + radix-2 FFT, dBFS/linear, floor, bars with EMA, peak meta)
 *  - reference tone oscillator
 *  - sf2/sf3 synth (libfluidsynth)
 *  - heatmap column blit through the Java Bitmap API
 * No audio output device exists on this machine: the reference tone "device" is a stand-in
 * pthread that renders blocks at the sample rate in real time and discards them.
 * Uses only <jni.h>, libc, libm, pthread and fluidsynth (no Android NDK).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <fluidsynth.h>

#define FN(name) JNICALL Java_com_dormerex_NewTuner_NativeBridge_##name

/* ---------- logging ---------- */

static atomic_int g_log;

#define LOG(...) do { if (atomic_load(&g_log)) { \
    fprintf(stderr, "NewTunerNative: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static long long now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* ---------- pitch ---------- */

#define P_FMIN 30.0    /* lowest detectable fundamental, Hz */
#define P_FMAX 5000.0  /* highest, Hz */
#define YIN_THR 0.15f  /* CMNDF threshold */
#define ACF_MIN 0.5f   /* min normalized autocorrelation peak for a voiced frame */

/* RMS above -80 dBFS and all samples finite. */
static int has_signal(const float *x, int n)
{
    double e = 0;
    for (int i = 0; i < n; i++) {
        if (!isfinite(x[i])) return 0;
        e += (double)x[i] * x[i];
    }
    return e / n > 1e-8;
}

/* Lag search range for a frame of n samples; 0 when the frame is too short. */
static int lag_range(int n, int sr, int *tmin, int *tmax)
{
    int w = n / 2;
    *tmin = (int)(sr / P_FMAX);
    *tmax = (int)(sr / P_FMIN);
    if (*tmin < 2) *tmin = 2;
    if (*tmax > w - 1) *tmax = w - 1;
    return n >= 64 && sr > 0 && *tmax > *tmin + 1;
}

/* Sum over j < m of (x[j] - x(j + tau))^2, x(.) by cubic Lagrange interpolation. */
static double lag_diff(const float *x, int m, double tau)
{
    int i = (int)tau;
    double f = tau - i, s = 0;
    double c0 = -f * (f - 1) * (f - 2) / 6, c1 = (f + 1) * (f - 1) * (f - 2) / 2;
    double c2 = -(f + 1) * f * (f - 2) / 2, c3 = (f + 1) * f * (f - 1) / 6;
    for (int j = 0; j < m; j++) {
        const float *p = x + j + i;
        double e = x[j] - (c0 * p[-1] + c1 * p[0] + c2 * p[1] + c3 * p[2]);
        s += e * e;
    }
    return s;
}

/* Golden-section search of lag_diff within +-0.5 samples, over the longest window available. */
static double refine_lag(const float *x, int n, double tau)
{
    int m = n - (int)(tau + 0.5) - 3;
    double a = tau - 0.5, b = tau + 0.5, g = 0.6180339887498949;
    if (m < 16 || a < 1.0) return tau;
    double c = b - g * (b - a), d = a + g * (b - a);
    double fc = lag_diff(x, m, c), fd = lag_diff(x, m, d);
    for (int it = 0; it < 40; it++) {
        if (fc < fd) { b = d; d = c; fd = fc; c = b - g * (b - a); fc = lag_diff(x, m, c); }
        else { a = c; c = d; fc = fd; d = a + g * (b - a); fd = lag_diff(x, m, d); }
    }
    return 0.5 * (a + b);
}

/* YIN: difference function, cumulative mean normalized difference, absolute threshold,
 * parabolic interpolation; fine != 0 adds the sub-sample lag search. Returns Hz or -1. */
static float pitch_yin(const float *x, int n, int sr, int fine)
{
    int tmin, tmax, w = n / 2, best = -1;
    if (!lag_range(n, sr, &tmin, &tmax) || !has_signal(x, n)) return -1.f;
    double *d = malloc((size_t)(tmax + 2) * sizeof *d);
    double *cm = malloc((size_t)(tmax + 2) * sizeof *cm);
    if (!d || !cm) { free(d); free(cm); return -1.f; }
    double sum = 0;
    d[0] = 0;
    cm[0] = 1;
    for (int t = 1; t <= tmax + 1; t++) {
        double s = 0;
        for (int j = 0; j < w; j++) {
            double e = x[j] - x[j + t];
            s += e * e;
        }
        d[t] = s;
        sum += s;
        cm[t] = sum > 0 ? s * t / sum : 1;
    }
    for (int t = tmin; t <= tmax; t++) {
        if (cm[t] < YIN_THR) {
            while (t < tmax && cm[t + 1] < cm[t]) t++;
            best = t;
            break;
        }
    }
    double tau = -1;
    if (best > 0) {
        double a = d[best - 1], b = d[best], c = d[best + 1], den = a - 2 * b + c;
        tau = best + (den > 0 ? 0.5 * (a - c) / den : 0);
        if (fine) tau = refine_lag(x, n, tau);
    }
    free(d);
    free(cm);
    return tau > 0 ? (float)(sr / tau) : -1.f;
}

/* Autocorrelation: r(t) = sum x[j] x[j+t] over a fixed window, normalized per lag;
 * first strong peak after the zero-lag lobe, parabolic interpolation. Returns Hz or -1. */
static float pitch_acf(const float *x, int n, int sr)
{
    int tmin, tmax, w = n / 2;
    if (!lag_range(n, sr, &tmin, &tmax) || !has_signal(x, n)) return -1.f;
    double *r = malloc((size_t)(tmax + 2) * sizeof *r);
    if (!r) return -1.f;
    double e0 = 0, et;
    for (int j = 0; j < w; j++) e0 += (double)x[j] * x[j];
    et = e0;
    for (int t = 0; t <= tmax + 1; t++) {
        double s = 0;
        for (int j = 0; j < w; j++) s += (double)x[j] * x[j + t];
        r[t] = et > 0 ? s / sqrt(e0 * et) : 0;
        if (t <= tmax) et += (double)x[t + w] * x[t + w] - (double)x[t] * x[t];
    }
    int t0 = 1;
    while (t0 <= tmax && r[t0] > 0) t0++;
    if (t0 < tmin) t0 = tmin;
    double gmax = -1;
    for (int t = t0; t <= tmax; t++) if (r[t] > gmax) gmax = r[t];
    float hz = -1.f;
    if (gmax >= ACF_MIN) {
        for (int t = t0; t <= tmax; t++) {
            if (r[t] >= 0.9 * gmax && r[t] >= r[t - 1] && r[t] >= r[t + 1]) {
                double a = r[t - 1], b = r[t], c = r[t + 1], den = a - 2 * b + c;
                double tau = t + (den < 0 ? 0.5 * (a - c) / den : 0);
                hz = (float)(sr / tau);
                break;
            }
        }
    }
    free(r);
    return hz;
}

/* ---------- spectrum analyser ---------- */

#define NFFT_MIN 64
#define NFFT_MAX 16384
#define BARS_MAX 4096
#define BAR_FMIN 20.f     /* bar axis: 20 Hz .. min(20 kHz, fs/2), as the chart's axis */
#define BAR_FMAX 20000.f
#define PEAK_FMIN 20.f    /* peak search starts here */

static pthread_mutex_t an_mu = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int enabled, sr, nfft, dbfs, u8, nbars, bar_log, slot, fps, hold_ms;
    float floor_db, att, rel;
    int wpos, filled, since, tab_n, nbins, bars_ok;
    float wsum;
    long long frames, ts_ns;
} A = { .sr = 48000, .nfft = 4096, .dbfs = 1, .nbars = 512, .bar_log = 1, .fps = 60,
        .floor_db = -90.f, .att = 1.f, .rel = 1.f };
static float an_ring[NFFT_MAX], an_win[NFFT_MAX], an_cos[NFFT_MAX / 2], an_sin[NFFT_MAX / 2];
static float an_re[NFFT_MAX], an_im[NFFT_MAX], an_mag[NFFT_MAX / 2 + 1];
static float an_bars[BARS_MAX];
static long long an_hold[BARS_MAX];

static void an_tables_locked(int n)
{
    A.wsum = 0;
    for (int i = 0; i < n; i++) {
        an_win[i] = (float)(0.5 - 0.5 * cos(2 * M_PI * i / n));
        A.wsum += an_win[i];
    }
    for (int i = 0; i < n / 2; i++) {
        an_cos[i] = (float)cos(2 * M_PI * i / n);
        an_sin[i] = (float)-sin(2 * M_PI * i / n);
    }
    A.tab_n = n;
}

/* In-place iterative radix-2 complex FFT; n must equal A.tab_n. */
static void fft(float *re, float *im, int n)
{
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            float t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        int half = len >> 1, step = n / len;
        for (int i = 0; i < n; i += len) {
            for (int k = 0; k < half; k++) {
                float wr = an_cos[k * step], wi = an_sin[k * step];
                int a = i + k, b = a + half;
                float tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
                re[b] = re[a] - tr; im[b] = im[a] - ti;
                re[a] += tr; im[a] += ti;
            }
        }
    }
}

/* Output level of a linear amplitude: dBFS clamped to the floor, or linear clamped to it. */
static float an_level(float m)
{
    if (A.dbfs) return fmaxf(20.f * log10f(m + 1e-12f), A.floor_db);
    return fmaxf(m, powf(10.f, A.floor_db / 20.f));
}

/* 0..255: floor..0 dBFS, or 0..1 linear. */
static uint8_t an_q8(float v)
{
    float t = A.dbfs ? (v - A.floor_db) / -A.floor_db : v;
    t = t * 255.f + 0.5f;
    return (uint8_t)(t < 0 ? 0 : t > 255 ? 255 : t);
}

static float bar_edge(int i, float fmin, float fmax)
{
    float t = (float)i / A.nbars;
    return A.bar_log ? fmin * powf(fmax / fmin, t) : fmin + (fmax - fmin) * t;
}

/* Bars: max of the bins inside each bar (interpolated when a bar holds no bin), then
 * attack/release EMA with an optional hold before the release. */
static void an_bars_locked(long long now)
{
    float bin_hz = (float)A.sr / A.nfft, fmax = fminf(BAR_FMAX, A.sr * 0.5f);
    float fmin = fminf(BAR_FMIN, 0.9f * fmax);
    long long hold = (long long)A.hold_ms * 1000000LL;
    float f0 = bar_edge(0, fmin, fmax);
    for (int i = 0; i < A.nbars; i++) {
        float f1 = bar_edge(i + 1, fmin, fmax), m = 0;
        int k0 = (int)ceilf(f0 / bin_hz), k1 = (int)floorf(f1 / bin_hz);
        if (k1 > A.nbins - 1) k1 = A.nbins - 1;
        if (k0 <= k1) {
            for (int k = k0; k <= k1; k++) if (an_mag[k] > m) m = an_mag[k];
        } else {
            float c = 0.5f * (f0 + f1) / bin_hz;
            int k = (int)c;
            if (k > A.nbins - 2) k = A.nbins - 2;
            m = an_mag[k] + (an_mag[k + 1] - an_mag[k]) * fminf(c - k, 1.f);
        }
        float v = an_level(m);
        if (!A.bars_ok) { an_bars[i] = v; an_hold[i] = now + hold; }
        else if (v >= an_bars[i]) { an_bars[i] += A.att * (v - an_bars[i]); an_hold[i] = now + hold; }
        else if (now >= an_hold[i]) an_bars[i] += A.rel * (v - an_bars[i]);
        f0 = f1;
    }
    A.bars_ok = 1;
}

/* One frame over the last nfft pushed samples. Magnitudes are sine amplitudes (0 dBFS = 1.0). */
static void an_frame_locked(void)
{
    int n = A.nfft, start = (A.wpos - n + NFFT_MAX) & (NFFT_MAX - 1);
    if (A.tab_n != n) an_tables_locked(n);
    for (int i = 0; i < n; i++) {
        an_re[i] = an_ring[(start + i) & (NFFT_MAX - 1)] * an_win[i];
        an_im[i] = 0;
    }
    fft(an_re, an_im, n);
    float scale = 2.f / A.wsum;
    for (int k = 0; k <= n / 2; k++)
        an_mag[k] = hypotf(an_re[k], an_im[k]) * scale * (k == 0 || k == n / 2 ? 0.5f : 1.f);
    A.nbins = n / 2 + 1;
    A.ts_ns = now_ns();
    A.frames++;
    an_bars_locked(A.ts_ns);
}

static void an_push(const float *x, int n)
{
    pthread_mutex_lock(&an_mu);
    if (A.enabled && n > 0) {
        for (int i = 0; i < n; i++) {
            an_ring[A.wpos] = isfinite(x[i]) ? x[i] : 0.f;
            A.wpos = (A.wpos + 1) & (NFFT_MAX - 1);
        }
        A.filled = A.filled + n > NFFT_MAX ? NFFT_MAX : A.filled + n;
        int hop = A.sr / A.fps;
        if (hop < 1) hop = 1;
        A.since = A.since + n > hop ? hop : A.since + n;
        if (A.filled >= A.nfft && A.since >= hop) {
            an_frame_locked();
            A.since = 0;
        }
    }
    pthread_mutex_unlock(&an_mu);
}

static void an_reset_locked(void)
{
    A.wpos = A.filled = A.since = A.nbins = A.bars_ok = 0;
    memset(an_ring, 0, sizeof an_ring);
}

static void an_set_fft(int n)
{
    int p = NFFT_MIN;
    while (p < n && p < NFFT_MAX) p <<= 1;
    pthread_mutex_lock(&an_mu);
    if (p != A.nfft) {
        A.nfft = p;
        A.nbins = A.bars_ok = 0;
        A.since = A.sr;  /* next push may compute a frame at once */
        an_tables_locked(p);
    }
    pthread_mutex_unlock(&an_mu);
    LOG("fft size %d", p);
}

/* Copies the bin levels (dBFS or linear); returns the count copied, 0 without a frame. */
static int an_copy_spectrum(float *out, int cap)
{
    pthread_mutex_lock(&an_mu);
    int n = A.nbins < cap ? A.nbins : cap;
    for (int k = 0; k < n; k++) out[k] = an_level(an_mag[k]);
    pthread_mutex_unlock(&an_mu);
    return n;
}

/* Same as bytes; 0 while quantized U8 output is disabled. */
static int an_copy_spectrum_u8(uint8_t *out, int cap)
{
    pthread_mutex_lock(&an_mu);
    int n = !A.u8 ? 0 : A.nbins < cap ? A.nbins : cap;
    for (int k = 0; k < n; k++) out[k] = an_q8(an_level(an_mag[k]));
    pthread_mutex_unlock(&an_mu);
    return n;
}

static int an_copy_bars(float *out, uint8_t *out8, int cap)
{
    pthread_mutex_lock(&an_mu);
    int n = !A.bars_ok ? 0 : A.nbars < cap ? A.nbars : cap;
    for (int i = 0; i < n; i++) {
        if (out) out[i] = an_bars[i];
        if (out8) out8[i] = an_q8(an_bars[i]);
    }
    pthread_mutex_unlock(&an_mu);
    return n;
}

static int cmp_float(const void *a, const void *b)
{
    float x = *(const float *)a, y = *(const float *)b;
    return (x > y) - (x < y);
}

/* out = { peak Hz, peak level dBFS, SNR dB over the median bin level }; 1 when found. */
static int an_peak_meta(float out[3])
{
    int found = 0;
    pthread_mutex_lock(&an_mu);
    float bin_hz = (float)A.sr / A.nfft;
    int k0 = (int)ceilf(PEAK_FMIN / bin_hz), k1 = A.nbins - 2;
    if (k0 < 1) k0 = 1;
    float *tmp = k1 >= k0 ? malloc((size_t)(k1 - k0 + 1) * sizeof *tmp) : NULL;
    if (tmp) {
        int best = k0;
        for (int k = k0; k <= k1; k++) {
            if (an_mag[k] > an_mag[best]) best = k;
            tmp[k - k0] = fmaxf(20.f * log10f(an_mag[k] + 1e-12f), A.floor_db);
        }
        float a = 20.f * log10f(an_mag[best - 1] + 1e-12f), b = 20.f * log10f(an_mag[best] + 1e-12f);
        float c = 20.f * log10f(an_mag[best + 1] + 1e-12f), den = a - 2 * b + c, p = 0;
        if (den < 0) p = fmaxf(-0.5f, fminf(0.5f, 0.5f * (a - c) / den));
        qsort(tmp, (size_t)(k1 - k0 + 1), sizeof *tmp, cmp_float);
        out[0] = (best + p) * bin_hz;
        out[1] = b - 0.25f * (a - c) * p;
        out[2] = out[1] - tmp[(k1 - k0) / 2];
        free(tmp);
        found = 1;
    }
    pthread_mutex_unlock(&an_mu);
    return found;
}

/* ---------- reference tone ---------- */

enum { W_SINE, W_SQUARE, W_SAW, W_TRIANGLE };  /* WaveformType ordinals; others play a sine */

static pthread_mutex_t eng_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_t eng_th;
static int eng_on, eng_ch, eng_fpc;
static atomic_int eng_sr, eng_stop, eng_alive, osc_wave;  /* eng_stop: 0 run, 1 now, 2 drain */
static _Atomic float osc_freq = 440.f, osc_amp = 0.f;

typedef struct { double ph, amp; } osc_t;

/* PolyBLEP step correction, t = phase in [0,1), dt = phase increment. */
static double blep(double t, double dt)
{
    if (t < dt) { t /= dt; return t + t - t * t - 1; }
    if (t > 1 - dt) { t = (t - 1) / dt; return t * t + t + t + 1; }
    return 0;
}

static double osc_sample(int wave, double p, double dt)
{
    switch (wave) {
    case W_SQUARE: return (p < 0.5 ? 1 : -1) + blep(p, dt) - blep(fmod(p + 0.5, 1.0), dt);
    case W_SAW: return 2 * p - 1 - blep(p, dt);
    case W_TRIANGLE: return 4 * fabs(fmod(p + 0.75, 1.0) - 0.5) - 1;
    default: return sin(2 * M_PI * p);
    }
}

/* Renders frames x ch interleaved; phase continuous, amplitude glides to target. */
static void osc_render(osc_t *o, float *out, int frames, int ch, int sr, int wave, float freq,
                       float target, double glide)
{
    double dt = freq / sr;
    if (!(dt > 0)) dt = 0;
    if (dt > 0.5) dt = 0.5;
    for (int i = 0; i < frames; i++) {
        o->amp += (target - o->amp) * glide;
        float s = (float)(osc_sample(wave, o->ph, dt) * o->amp);
        for (int c = 0; c < ch; c++) out[i * ch + c] = s;
        o->ph += dt;
        if (o->ph >= 1) o->ph -= 1;
    }
}

static void *eng_main(void *arg)
{
    (void)arg;
    int sr = atomic_load(&eng_sr), ch = eng_ch, fpc = eng_fpc;
    float *buf = malloc((size_t)fpc * ch * sizeof *buf);
    osc_t o = { 0, 0 };
    double glide = 1 - exp(-1.0 / (0.005 * sr));  /* 5 ms amplitude glide */
    long long period = (long long)fpc * 1000000000LL / sr;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (buf && atomic_load(&eng_stop) != 1) {
        int drain = atomic_load(&eng_stop) == 2;
        float amp = fminf(fmaxf(atomic_load(&osc_amp), 0.f), 1.f);
        osc_render(&o, buf, fpc, ch, sr, atomic_load(&osc_wave), atomic_load(&osc_freq),
                   drain ? 0.f : amp, glide);
        if (drain && o.amp < 1e-4) break;
        /* stand-in device: the block is discarded; wait for the next block time */
        long long t = next.tv_nsec + period;
        next.tv_sec += t / 1000000000LL;
        next.tv_nsec = t % 1000000000LL;
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    free(buf);
    atomic_store(&eng_alive, 0);
    return NULL;
}

static void eng_stop_locked(void)
{
    if (!eng_on) return;
    atomic_store(&eng_stop, 1);
    pthread_join(eng_th, NULL);
    eng_on = 0;
}

static int eng_start(int sr, int ch, int fpc)
{
    if (sr < 8000 || sr > 384000 || ch < 1 || ch > 8) return 0;
    if (fpc <= 0) fpc = 256;
    if (fpc > 8192) fpc = 8192;
    pthread_mutex_lock(&eng_mu);
    if (eng_on && atomic_load(&eng_alive) && !atomic_load(&eng_stop) &&
        atomic_load(&eng_sr) == sr && eng_ch == ch && eng_fpc == fpc) {
        pthread_mutex_unlock(&eng_mu);
        return 1;
    }
    eng_stop_locked();
    atomic_store(&eng_sr, sr);
    eng_ch = ch;
    eng_fpc = fpc;
    atomic_store(&eng_stop, 0);
    atomic_store(&eng_alive, 1);
    int ok = pthread_create(&eng_th, NULL, eng_main, NULL) == 0;
    if (!ok) atomic_store(&eng_alive, 0);
    eng_on = ok;
    pthread_mutex_unlock(&eng_mu);
    LOG("audio engine start sr=%d ch=%d fpc=%d ok=%d", sr, ch, fpc, ok);
    return ok;
}

/* ---------- sf2/sf3 synth ---------- */

static pthread_mutex_t sf_mu = PTHREAD_MUTEX_INITIALIZER;
static fluid_settings_t *sf_set;
static fluid_synth_t *sf_syn;
static int sf_id = -1;
static char sf_tmp[4096];  /* temp copy of an asset, removed on shutdown */

static void sf_log(int level, const char *msg, void *data)
{
    (void)data;
    LOG("fluidsynth(%d): %s", level, msg);
}

static void sf3_close_locked(void)
{
    if (sf_syn) delete_fluid_synth(sf_syn);
    if (sf_set) delete_fluid_settings(sf_set);
    sf_syn = NULL;
    sf_set = NULL;
    sf_id = -1;
    if (sf_tmp[0]) unlink(sf_tmp);
    sf_tmp[0] = 0;
}

/* Loads path into a new synth; tmp (may be NULL) is a file to delete on shutdown. */
static int sf3_open(int sr, const char *path, const char *tmp)
{
    pthread_mutex_lock(&sf_mu);
    sf3_close_locked();
    for (int l = FLUID_PANIC; l <= FLUID_DBG; l++) fluid_set_log_function(l, sf_log, NULL);
    if (tmp) snprintf(sf_tmp, sizeof sf_tmp, "%s", tmp);
    sf_set = new_fluid_settings();
    if (sf_set) {
        fluid_settings_setnum(sf_set, "synth.sample-rate", sr < 8000 ? 8000 : sr > 96000 ? 96000 : sr);
        sf_syn = new_fluid_synth(sf_set);
    }
    if (sf_syn) sf_id = fluid_synth_sfload(sf_syn, path, 1);
    int ok = sf_syn && sf_id != FLUID_FAILED;
    if (!ok) sf3_close_locked();
    pthread_mutex_unlock(&sf_mu);
    LOG("sf3 init sr=%d path=%s ok=%d", sr, path, ok);
    return ok;
}

/* Interleaved stereo s16; returns frames rendered, 0 when not initialized. */
static int sf3_render(short *buf, int frames)
{
    int r = 0;
    pthread_mutex_lock(&sf_mu);
    if (sf_syn && frames > 0 && fluid_synth_write_s16(sf_syn, frames, buf, 0, 2, buf, 1, 2) == FLUID_OK)
        r = frames;
    pthread_mutex_unlock(&sf_mu);
    return r;
}

#define SF_CALL(expr) do { pthread_mutex_lock(&sf_mu); if (sf_syn) (expr); \
    pthread_mutex_unlock(&sf_mu); } while (0)

/* ---------- JNI helpers ---------- */

static void throw_iae(JNIEnv *env, const char *msg)
{
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

static float *get_floats(JNIEnv *env, jfloatArray a, int *n)
{
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    float *x = *n > 0 ? malloc((size_t)*n * sizeof *x) : NULL;
    if (x) (*env)->GetFloatArrayRegion(env, a, 0, *n, x);
    return x;
}

static jfloat pitch_call(JNIEnv *env, jfloatArray a, jint sr, int mode)
{
    int n;
    float *x = get_floats(env, a, &n);
    if (!x) return -1.f;
    float hz = mode == 2 ? pitch_acf(x, n, sr) : pitch_yin(x, n, sr, mode);
    free(x);
    return hz;
}

/* ---------- JNI: engine, logging ---------- */

JNIEXPORT jboolean FN(startAudioEngine)(JNIEnv *env, jclass c, jint sr, jint ch, jint fpc)
{
    return eng_start(sr, ch, fpc) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(stopAudioEngine)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&eng_mu);
    eng_stop_locked();
    pthread_mutex_unlock(&eng_mu);
    LOG("audio engine stopped");
}

/* Fades the tone out and lets the render thread end; does not block. */
JNIEXPORT void FN(requestStopAndDrain)(JNIEnv *env, jclass c)
{
    int zero = 0;
    pthread_mutex_lock(&eng_mu);
    if (eng_on) atomic_compare_exchange_strong(&eng_stop, &zero, 2);
    pthread_mutex_unlock(&eng_mu);
}

JNIEXPORT void FN(setNativeFileLoggingEnabled)(JNIEnv *env, jclass c, jboolean on)
{
    atomic_store(&g_log, on ? 1 : 0);
}

JNIEXPORT void FN(setWaveform)(JNIEnv *env, jclass c, jint type) { atomic_store(&osc_wave, type); }
JNIEXPORT void FN(setFrequency)(JNIEnv *env, jclass c, jfloat hz) { if (isfinite(hz)) atomic_store(&osc_freq, hz); }
JNIEXPORT void FN(setAmplitude)(JNIEnv *env, jclass c, jfloat amp) { if (isfinite(amp)) atomic_store(&osc_amp, amp); }

/* Rate of the last started engine, 0 if none was started. */
JNIEXPORT jint FN(getSampleRateHz)(JNIEnv *env, jclass c) { return atomic_load(&eng_sr); }

/* ---------- JNI: pitch ---------- */

JNIEXPORT jfloat FN(getPitch)(JNIEnv *env, jclass c, jfloatArray a, jint sr) { return pitch_call(env, a, sr, 0); }
JNIEXPORT jfloat FN(getPitchHighPrecision)(JNIEnv *env, jclass c, jfloatArray a, jint sr) { return pitch_call(env, a, sr, 1); }
JNIEXPORT jfloat FN(getPitchBasic)(JNIEnv *env, jclass c, jfloatArray a, jint sr) { return pitch_call(env, a, sr, 2); }

/* ---------- JNI: analyser ---------- */

JNIEXPORT void FN(setAnalyzerEnabled)(JNIEnv *env, jclass c, jboolean on)
{
    pthread_mutex_lock(&an_mu);
    if (on && !A.enabled) A.since = A.sr;
    A.enabled = on ? 1 : 0;
    pthread_mutex_unlock(&an_mu);
}

JNIEXPORT void FN(stopAnalyzerOnly)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&an_mu);
    A.enabled = 0;
    an_reset_locked();
    pthread_mutex_unlock(&an_mu);
}

/* Rates outside 1000..768000 Hz are ignored. */
JNIEXPORT void FN(setAnalysisSampleRate)(JNIEnv *env, jclass c, jint sr)
{
    if (sr < 1000 || sr > 768000) return;
    pthread_mutex_lock(&an_mu);
    if (sr != A.sr) { A.sr = sr; A.bars_ok = 0; }
    pthread_mutex_unlock(&an_mu);
}

JNIEXPORT jint FN(getSpectrumFs)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&an_mu);
    int sr = A.sr;
    pthread_mutex_unlock(&an_mu);
    return sr;
}

JNIEXPORT void FN(setFftSize)(JNIEnv *env, jclass c, jint n) { an_set_fft(n); }

JNIEXPORT void FN(pushAudioSamples)(JNIEnv *env, jclass c, jfloatArray a, jint n)
{
    float buf[1024];
    int len = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n > len) n = len;
    for (int off = 0; off < n; off += 1024) {
        int m = n - off < 1024 ? n - off : 1024;
        (*env)->GetFloatArrayRegion(env, a, off, m, buf);
        an_push(buf, m);
    }
}

JNIEXPORT jfloatArray FN(getSpectrum)(JNIEnv *env, jclass c)
{
    float *tmp = malloc((NFFT_MAX / 2 + 1) * sizeof *tmp);
    int n = tmp ? an_copy_spectrum(tmp, NFFT_MAX / 2 + 1) : 0;
    jfloatArray out = (*env)->NewFloatArray(env, n);
    if (out && n) (*env)->SetFloatArrayRegion(env, out, 0, n, tmp);
    free(tmp);
    return out;
}

JNIEXPORT jlong FN(getSpectrumFrameCounter)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&an_mu);
    long long v = A.frames;
    pthread_mutex_unlock(&an_mu);
    return v;
}

JNIEXPORT jlong FN(getSpectrumFrameTimestampNs)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&an_mu);
    long long v = A.ts_ns;
    pthread_mutex_unlock(&an_mu);
    return v;
}

JNIEXPORT jint FN(acquireSpectrumReadOnlyBuffer)(JNIEnv *env, jclass c, jfloatArray out)
{
    int cap = out ? (*env)->GetArrayLength(env, out) : 0;
    float *tmp = cap > 0 ? malloc((size_t)cap * sizeof *tmp) : NULL;
    int n = tmp ? an_copy_spectrum(tmp, cap) : 0;
    if (n) (*env)->SetFloatArrayRegion(env, out, 0, n, tmp);
    free(tmp);
    return n;
}

JNIEXPORT jint FN(acquireSpectrumU8ReadOnlyBuffer)(JNIEnv *env, jclass c, jbyteArray out)
{
    int cap = out ? (*env)->GetArrayLength(env, out) : 0;
    uint8_t *tmp = cap > 0 ? malloc((size_t)cap) : NULL;
    int n = tmp ? an_copy_spectrum_u8(tmp, cap) : 0;
    if (n) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)tmp);
    free(tmp);
    return n;
}

JNIEXPORT void FN(enableQuantizedU8)(JNIEnv *env, jclass c, jboolean on)
{
    pthread_mutex_lock(&an_mu);
    A.u8 = on ? 1 : 0;
    pthread_mutex_unlock(&an_mu);
}

JNIEXPORT void FN(setSpectrumDbfs)(JNIEnv *env, jclass c, jboolean on)
{
    pthread_mutex_lock(&an_mu);
    if (A.dbfs != (on ? 1 : 0)) { A.dbfs = on ? 1 : 0; A.bars_ok = 0; }
    pthread_mutex_unlock(&an_mu);
}

/* Floor in dB, kept within -200..-1. */
JNIEXPORT void FN(setSpectrumFloorDb)(JNIEnv *env, jclass c, jfloat db)
{
    if (!isfinite(db)) return;
    db = fminf(fmaxf(db, -200.f), -1.f);
    pthread_mutex_lock(&an_mu);
    if (db != A.floor_db) { A.floor_db = db; A.bars_ok = 0; }
    pthread_mutex_unlock(&an_mu);
}

/* Per-frame smoothing weights of the bars: attack when rising, release when falling (0..1]. */
JNIEXPORT void FN(setSpectrumEma)(JNIEnv *env, jclass c, jfloat att, jfloat rel)
{
    pthread_mutex_lock(&an_mu);
    if (isfinite(att)) A.att = fminf(fmaxf(att, 0.001f), 1.f);
    if (isfinite(rel)) A.rel = fminf(fmaxf(rel, 0.001f), 1.f);
    pthread_mutex_unlock(&an_mu);
}

JNIEXPORT void FN(setSpectrumBarCount)(JNIEnv *env, jclass c, jint n)
{
    n = n < 1 ? 1 : n > BARS_MAX ? BARS_MAX : n;
    pthread_mutex_lock(&an_mu);
    if (n != A.nbars) { A.nbars = n; A.bars_ok = 0; }
    pthread_mutex_unlock(&an_mu);
}

/* 1 = log frequency axis, 0 = linear. */
JNIEXPORT void FN(setSpectrumBarScale)(JNIEnv *env, jclass c, jint mode)
{
    pthread_mutex_lock(&an_mu);
    if ((mode != 0) != A.bar_log) { A.bar_log = mode != 0; A.bars_ok = 0; }
    pthread_mutex_unlock(&an_mu);
}

JNIEXPORT jint FN(getSpectrumPeakMeta)(JNIEnv *env, jclass c, jfloatArray out)
{
    float m[3];
    int len = out ? (*env)->GetArrayLength(env, out) : 0;
    if (len <= 0 || !an_peak_meta(m)) return 0;
    (*env)->SetFloatArrayRegion(env, out, 0, len < 3 ? len : 3, m);
    return 1;
}

/* slot: 0 chart, 1 heatmap; fps <= 0 = 60 frames/s; holdMs: bar hold before release. */
JNIEXPORT void FN(setFftUiProfile)(JNIEnv *env, jclass c, jint slot, jint fps, jint hold_ms)
{
    pthread_mutex_lock(&an_mu);
    A.slot = slot;
    A.fps = fps <= 0 ? 60 : fps > 1000 ? 1000 : fps;
    A.hold_ms = hold_ms < 0 ? 0 : hold_ms;
    pthread_mutex_unlock(&an_mu);
}

JNIEXPORT jint FN(acquireSpectrumBarsF32ReadOnlyBuffer)(JNIEnv *env, jclass c, jfloatArray out)
{
    float tmp[BARS_MAX];
    int cap = out ? (*env)->GetArrayLength(env, out) : 0;
    int n = an_copy_bars(tmp, NULL, cap < BARS_MAX ? cap : BARS_MAX);
    if (n) (*env)->SetFloatArrayRegion(env, out, 0, n, tmp);
    return n;
}

JNIEXPORT jint FN(acquireSpectrumBarsU8ReadOnlyBuffer)(JNIEnv *env, jclass c, jbyteArray out)
{
    uint8_t tmp[BARS_MAX];
    int cap = out ? (*env)->GetArrayLength(env, out) : 0;
    int n = an_copy_bars(NULL, tmp, cap < BARS_MAX ? cap : BARS_MAX);
    if (n) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)tmp);
    return n;
}

JNIEXPORT jint FN(getSpectrumBars)(JNIEnv *env, jclass c, jbyteArray out)
{
    return Java_com_dormerex_NewTuner_NativeBridge_acquireSpectrumBarsU8ReadOnlyBuffer(env, c, out);
}

/* { enabled, sampleRate, nfft, bins, barCount, barScale, frames, filled, u8, dbfs, slot, fps } */
JNIEXPORT jintArray FN(debugSpectrumStats)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&an_mu);
    jint v[12] = { A.enabled, A.sr, A.nfft, A.nbins, A.nbars, A.bar_log,
                   (jint)(A.frames > 0x7fffffff ? 0x7fffffff : A.frames), A.filled, A.u8, A.dbfs,
                   A.slot, A.fps };
    pthread_mutex_unlock(&an_mu);
    jintArray out = (*env)->NewIntArray(env, 12);
    if (out) (*env)->SetIntArrayRegion(env, out, 0, 12, v);
    return out;
}

/* ---------- JNI: sf3 ---------- */

JNIEXPORT jboolean FN(sf3Init)(JNIEnv *env, jclass c, jint sr, jstring path)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (!p) return JNI_FALSE;
    int ok = sf3_open(sr, p, NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Copies AssetManager.open(name) into fd; 1 on success. Java exceptions are cleared. */
static int asset_to_fd(JNIEnv *env, jobject am, jstring name, int fd)
{
    jclass amc = (*env)->GetObjectClass(env, am);
    jmethodID mopen = (*env)->GetMethodID(env, amc, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = mopen ? (*env)->CallObjectMethod(env, am, mopen, name) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    jclass isc = in ? (*env)->FindClass(env, "java/io/InputStream") : NULL;
    jmethodID mread = isc ? (*env)->GetMethodID(env, isc, "read", "([B)I") : NULL;
    jmethodID mclose = isc ? (*env)->GetMethodID(env, isc, "close", "()V") : NULL;
    jbyteArray jb = mread && mclose ? (*env)->NewByteArray(env, 16384) : NULL;
    int ok = jb != NULL;
    jbyte buf[16384];
    while (ok) {
        jint n = (*env)->CallIntMethod(env, in, mread, jb);
        if ((*env)->ExceptionCheck(env)) { ok = 0; break; }
        if (n < 0) break;
        (*env)->GetByteArrayRegion(env, jb, 0, n, buf);
        for (jint off = 0; off < n;) {
            ssize_t w = write(fd, buf + off, (size_t)(n - off));
            if (w <= 0) { ok = 0; break; }
            off += (jint)w;
        }
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (in && mclose) (*env)->CallVoidMethod(env, in, mclose);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); ok = 0; }
    return ok;
}

JNIEXPORT jboolean FN(sf3InitFromAsset)(JNIEnv *env, jclass c, jint sr, jobject am, jstring name)
{
    char tmp[4096];
    const char *dir = getenv("TMPDIR");
    if (!am || !name) return JNI_FALSE;
    snprintf(tmp, sizeof tmp, "%s/newtuner-sf-XXXXXX", dir && *dir ? dir : "/tmp");
    int fd = mkstemp(tmp);
    if (fd < 0) return JNI_FALSE;
    int ok = asset_to_fd(env, am, name, fd);
    close(fd);
    if (!ok) {
        unlink(tmp);
        LOG("sf3 asset read failed");
        return JNI_FALSE;
    }
    return sf3_open(sr, tmp, tmp) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(sf3ProgramSelect)(JNIEnv *env, jclass c, jint ch, jint bank, jint prog)
{
    SF_CALL(fluid_synth_program_select(sf_syn, ch, sf_id, bank, prog));
}

JNIEXPORT void FN(sf3NoteOn)(JNIEnv *env, jclass c, jint ch, jint key, jint vel)
{
    if (key < 0 || key > 127) return;
    vel = vel < 0 ? 0 : vel > 127 ? 127 : vel;
    SF_CALL(fluid_synth_noteon(sf_syn, ch, key, vel));
}

JNIEXPORT void FN(sf3NoteOff)(JNIEnv *env, jclass c, jint ch, jint key)
{
    if (key >= 0 && key <= 127) SF_CALL(fluid_synth_noteoff(sf_syn, ch, key));
}

/* bend14: 0..16383, 8192 = centre. */
JNIEXPORT void FN(sf3PitchBend)(JNIEnv *env, jclass c, jint ch, jint bend)
{
    bend = bend < 0 ? 0 : bend > 16383 ? 16383 : bend;
    SF_CALL(fluid_synth_pitch_bend(sf_syn, ch, bend));
}

JNIEXPORT void FN(sf3SetPitchBendRange)(JNIEnv *env, jclass c, jint ch, jint semis)
{
    semis = semis < 0 ? 0 : semis > 72 ? 72 : semis;
    SF_CALL(fluid_synth_pitch_wheel_sens(sf_syn, ch, semis));
}

/* volume01 -> channel volume (CC 7). */
JNIEXPORT void FN(sf3SetVolume)(JNIEnv *env, jclass c, jint ch, jfloat v)
{
    int cc = isfinite(v) ? (int)lroundf(fminf(fmaxf(v, 0.f), 1.f) * 127.f) : 0;
    SF_CALL(fluid_synth_cc(sf_syn, ch, 7, cc));
}

JNIEXPORT jint FN(sf3RenderStereoS16)(JNIEnv *env, jclass c, jshortArray out, jint frames)
{
    short buf[1024];
    int cap = out ? (*env)->GetArrayLength(env, out) / 2 : 0, done = 0;
    if (frames > cap) frames = cap;
    while (done < frames) {
        int m = frames - done < 512 ? frames - done : 512;
        if (sf3_render(buf, m) != m) break;
        (*env)->SetShortArrayRegion(env, out, done * 2, m * 2, buf);
        done += m;
    }
    return done;
}

JNIEXPORT void FN(sf3Shutdown)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&sf_mu);
    sf3_close_locked();
    pthread_mutex_unlock(&sf_mu);
}

/* ---------- JNI: heatmap blit ---------- */

/* Copies w x h ARGB ints (native order, rows pitch bytes apart, from the buffer's position)
 * into bitmap columns x0.. (wrapping at the bitmap width), rows 0..h-1, via Bitmap.setPixels. */
static void blit(JNIEnv *env, jobject bmp, jint x0, jobject buf, jint w, jint h, jint pitch)
{
    if (!bmp || !buf || w <= 0 || h <= 0) { throw_iae(env, "blit: bad arguments"); return; }
    uint8_t *base = (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    if (!base || cap < 0) { throw_iae(env, "blit: not a direct buffer"); return; }
    jclass bufc = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID mpos = bufc ? (*env)->GetMethodID(env, bufc, "position", "()I") : NULL;
    if (!mpos) return;
    jlong pos = (*env)->CallIntMethod(env, buf, mpos);
    if ((*env)->ExceptionCheck(env)) return;
    if (pitch < w * 4 || pos + (jlong)(h - 1) * pitch + (jlong)w * 4 > cap) {
        throw_iae(env, "blit: buffer too small");
        return;
    }
    jclass bc = (*env)->GetObjectClass(env, bmp);
    jmethodID mw = (*env)->GetMethodID(env, bc, "getWidth", "()I");
    jmethodID mh = (*env)->GetMethodID(env, bc, "getHeight", "()I");
    jmethodID mset = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    if (!mw || !mh || !mset) return;
    jint bw = (*env)->CallIntMethod(env, bmp, mw);
    jint bh = (*env)->ExceptionCheck(env) ? 0 : (*env)->CallIntMethod(env, bmp, mh);
    if ((*env)->ExceptionCheck(env)) return;
    if (bw <= 0 || w > bw || h > bh) { throw_iae(env, "blit: size exceeds bitmap"); return; }
    jintArray px = (*env)->NewIntArray(env, w * h);
    if (!px) return;
    for (jint r = 0; r < h; r++)
        (*env)->SetIntArrayRegion(env, px, r * w, w, (const jint *)(base + pos + (jlong)r * pitch));
    jint x = (x0 % bw + bw) % bw;
    for (jint done = 0; done < w && !(*env)->ExceptionCheck(env);) {
        jint seg = w - done < bw - x ? w - done : bw - x;
        (*env)->CallVoidMethod(env, bmp, mset, px, done, w, x, 0, seg, h);
        done += seg;
        x = 0;
    }
    (*env)->DeleteLocalRef(env, px);
}

JNIEXPORT void FN(blitHeatmapColumnFromDirectBuffer)(JNIEnv *env, jclass c, jobject bmp, jint x,
                                                     jobject buf, jint h)
{
    blit(env, bmp, x, buf, 1, h, 4);
}

JNIEXPORT void FN(blitHeatmapColumnsFromDirectBuffer)(JNIEnv *env, jclass c, jobject bmp, jint x0,
                                                      jobject buf, jint w, jint h, jint pitch)
{
    blit(env, bmp, x0, buf, w, h, pitch);
}
