// Maps: a hidden Markov chain per meiosis along the marker order, with a recombination fraction
// per interval and an error rate per marker fitted by EM; and the searches for a good order.

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "com_solnotec_tmap_compute_Pedigree.h"
#include "tmap.h"

// Mode codes of Pedigree.makeMap.
#define MAKE_MAP_BUILD 1
#define MAKE_MAP_IMPROVE 2

#define MARGIN 1e-6            // Keeps r and e inside (0, 0.5).
#define MIN_GAIN 1e-6          // EM stops when the log-likelihood gains less.
#define MAX_ROUNDS 100
#define TOLERANCE 1e-3         // A search keeps a change that gains more than this.
#define BLOCK 8                // Meioses run side by side in forwardBackward.

/**
 * Working memory of one call, so that calls on one pedigree can run in several threads.
 */
typedef struct {
    const Ped *ped;
    signed char *obs;     // observeAll
    int split;
    signed char *seqs;    // Observations of every meiosis along the order being fitted.
    double *fwd;          // Forward probabilities, 2 per marker.
    double *scales;       // Inverse scale factors of the forward pass.
    double *emit;         // Per marker, observation and state: the chance of the observation.
    double *expRec;
    double *expErr;
    int *known;
    double *r[2];         // Fitted parameters of each parent (or both, when not split).
    double *e[2];
} Work;

static double clamp(double x) {
    return x < MARGIN ? MARGIN : x > 0.5 - MARGIN ? 0.5 - MARGIN : x;
}

/**
 * One forward-backward pass over n (at most BLOCK) meioses side by side, so that their chains
 * overlap in the processor: adds their expected recombinations and errors, and returns their
 * log-likelihood. o holds K observations a meiosis. em[6k + 2(o + 1) + s] is the chance of
 * observation o at marker k in state s (1 for an unknown one).
 */
static double forwardBackward(Work *w, const signed char *o, int n, int K, const double *r) {
    double *f = w->fwd;       // f[(2k + s) * BLOCK + j]: forward probabilities, scaled.
    double *inv = w->scales;  // inv[k * BLOCK + j]: inverse scale factors.
    const double *em = w->emit;
    double ll = 0;
    double product[BLOCK];    // Of the scale factors not yet in ll: fewer logs.
    double b0[BLOCK], b1[BLOCK];
    for (int j = 0; j < n; j++)
        product[j] = b0[j] = b1[j] = 1;
    for (int k = 0; k < K; k++) {
        double *fk = f + 2 * k * BLOCK;
        for (int j = 0; j < n; j++) {
            const double *ek = em + 6 * k + 2 * (o[j * K + k] + 1);
            double p0 = k == 0 ? 0.5 : fk[j - 2 * BLOCK] +
                        r[k - 1] * (fk[j - BLOCK] - fk[j - 2 * BLOCK]);
            double a0 = p0 * ek[0];
            double a1 = (1 - p0) * ek[1];
            double s = a0 + a1;
            inv[k * BLOCK + j] = 1 / s;
            fk[j] = a0 * inv[k * BLOCK + j];
            fk[j + BLOCK] = a1 * inv[k * BLOCK + j];
            product[j] *= s;
            if (product[j] < 1e-200) {
                ll += log(product[j]);
                product[j] = 1;
            }
        }
    }
    for (int j = 0; j < n; j++)
        ll += log(product[j]);
    for (int k = K - 1; k >= 0; k--) {
        double *fk = f + 2 * k * BLOCK;
        for (int j = 0; j < n; j++) {
            signed char ok = o[j * K + k];
            // The chance of an error at k: of the state that disagrees with the observation.
            w->expErr[k] += ok == 0 ? fk[j + BLOCK] * b1[j] : ok == 1 ? fk[j] * b0[j] : 0;
            if (k == 0)
                continue;
            const double *ek = em + 6 * k + 2 * (ok + 1);
            double t0 = ek[0] * b0[j] * inv[k * BLOCK + j];
            double t1 = ek[1] * b1[j] * inv[k * BLOCK + j];
            double rk = r[k - 1];
            w->expRec[k - 1] += rk * (fk[j - 2 * BLOCK] * t1 + fk[j - BLOCK] * t0);
            b0[j] = t0 + rk * (t1 - t0);
            b1[j] = t1 + rk * (t0 - t1);
        }
    }
    return ll;
}

/**
 * Fits r and e by EM for the meioses of parents p0 to p1 along the order. Returns the
 * log-likelihood plus the log of the prior on e, which tells an error at an end marker from a
 * recombination in the end interval.
 */
static double fit(Work *w, const int *order, int K, int p0, int p1, double *r, double *e) {
    const Ped *ped = w->ped;
    int nc = ped->numChildren;
    int numMeioses = (p1 - p0 + 1) * nc;
    for (int k = 0; k < K; k++) {
        w->known[k] = 0;
        for (int p = p0; p <= p1; p++) {
            for (int c = 0; c < nc; c++) {
                signed char o = w->obs[OBS(ped, order[k], p, c)];
                w->seqs[((p - p0) * nc + c) * K + k] = o;
                w->known[k] += o >= 0;
            }
        }
        r[k] = 0.1;
        e[k] = 0.01;
    }
    double ll = -INFINITY;
    for (int round = 0; round < MAX_ROUNDS; round++) {
        memset(w->expRec, 0, K * sizeof(double));
        memset(w->expErr, 0, K * sizeof(double));
        for (int k = 0; k < K; k++) {
            double *ek = w->emit + 6 * k;
            ek[0] = ek[1] = 1;          // Unknown.
            ek[2] = ek[5] = 1 - e[k];   // Observed 0 in state 0, 1 in state 1.
            ek[3] = ek[4] = e[k];
        }
        // The prior of one error-free observation a marker.
        double newLl = 0;
        for (int k = 0; k < K; k++)
            newLl += log(1 - e[k]);
        for (int i = 0; i < numMeioses; i += BLOCK) {
            int n = numMeioses - i < BLOCK ? numMeioses - i : BLOCK;
            newLl += forwardBackward(w, w->seqs + i * K, n, K, r);
        }
        for (int k = 0; k < K; k++) {
            if (k < K - 1)
                r[k] = clamp(w->expRec[k] / numMeioses);
            e[k] = w->known[k] > 0 ? clamp(w->expErr[k] / (w->known[k] + 1)) : 0;
        }
        int done = newLl - ll < MIN_GAIN;
        ll = newLl;
        if (done)
            break;
    }
    return ll;
}

/**
 * Fits the map of the order, sex-specific when split; w->r and w->e hold it afterwards. Returns
 * the log-likelihood.
 */
static double fitMap(Work *w, const int *order, int K) {
    if (w->split)
        return fit(w, order, K, 0, 0, w->r[0], w->e[0]) + fit(w, order, K, 1, 1, w->r[1], w->e[1]);
    double ll = fit(w, order, K, 0, 1, w->r[0], w->e[0]);
    memcpy(w->r[1], w->r[0], K * sizeof(double));
    memcpy(w->e[1], w->e[0], K * sizeof(double));
    return ll;
}

/**
 * Tries a candidate order: when it gains more than the tolerance it replaces order. Returns 1
 * when it did.
 */
static int tryOrder(Work *w, int *order, const int *candidate, int K, double *best) {
    double ll = fitMap(w, candidate, K);
    if (ll <= *best + TOLERANCE)
        return 0;
    *best = ll;
    memcpy(order, candidate, K * sizeof(int));
    return 1;
}

/**
 * Moves each marker to every other place and reverses every stretch of two or more markers,
 * keeping each change that raises the log-likelihood, until a whole pass finds none.
 */
static void improve(Work *w, int *order, int K) {
    int *candidate = malloc(K * sizeof(int));
    double best = fitMap(w, order, K);
    int changed = 1;
    while (changed) {
        changed = 0;
        for (int i = 0; i < K; i++) {
            for (int j = 0; j < K; j++) {
                if (j == i)
                    continue;
                // The marker at i taken out and put back at j.
                int moved = order[i];
                for (int k = 0, from = 0; k < K; k++) {
                    if (from == i)
                        from++;
                    candidate[k] = k == j ? moved : order[from++];
                }
                changed |= tryOrder(w, order, candidate, K, &best);
            }
        }
        for (int a = 0; a < K - 1; a++) {
            for (int b = a + 1; b < K; b++) {
                for (int k = 0; k < K; k++)
                    candidate[k] = k < a || k > b ? order[k] : order[a + b - k];
                changed |= tryOrder(w, order, candidate, K, &best);
            }
        }
    }
    free(candidate);
}

/**
 * Ignores the given order: inserts the markers, most known observations first, each at the place
 * that gives the highest log-likelihood, then improves the order.
 */
static void build(Work *w, int *order, int K) {
    const Ped *ped = w->ped;
    int *known = calloc(K, sizeof(int));
    int *markers = malloc(K * sizeof(int));
    for (int i = 0; i < K; i++) {
        for (int c = 0; c < 2 * ped->numChildren; c++)
            known[i] += w->obs[OBS(ped, order[i], 0, c)] >= 0;   // Both parents' rows.
        // Insertion sort keeps ties in the given order.
        int j = i;
        for (; j > 0 && known[markers[j - 1]] < known[i]; j--)
            markers[j] = markers[j - 1];
        markers[j] = i;
    }
    int *placed = malloc(K * sizeof(int));
    int *candidate = malloc(K * sizeof(int));
    for (int n = 0; n < K; n++) {
        int bestPlace = 0;
        double best = -INFINITY;
        for (int place = 0; place <= n; place++) {
            for (int k = 0, from = 0; k <= n; k++)
                candidate[k] = k == place ? order[markers[n]] : placed[from++];
            double ll = fitMap(w, candidate, n + 1);
            if (ll > best) {
                best = ll;
                bestPlace = place;
            }
        }
        memmove(placed + bestPlace + 1, placed + bestPlace, (n - bestPlace) * sizeof(int));
        placed[bestPlace] = order[markers[n]];
    }
    memcpy(order, placed, K * sizeof(int));
    improve(w, order, K);
    free(known);
    free(markers);
    free(placed);
    free(candidate);
}

static Work *newWork(const Ped *ped, int split, int K) {
    Work *w = calloc(1, sizeof(Work));
    w->ped = ped;
    w->obs = observeAll(ped);
    w->split = split;
    w->seqs = malloc(2 * ped->numChildren * (K + 1));
    w->fwd = malloc(2 * (K + 1) * BLOCK * sizeof(double));
    w->scales = malloc((K + 1) * BLOCK * sizeof(double));
    w->emit = malloc(6 * (K + 1) * sizeof(double));
    w->expRec = malloc((K + 1) * sizeof(double));
    w->expErr = malloc((K + 1) * sizeof(double));
    w->known = malloc((K + 1) * sizeof(int));
    for (int p = 0; p < 2; p++) {
        w->r[p] = malloc((K + 1) * sizeof(double));
        w->e[p] = malloc((K + 1) * sizeof(double));
    }
    return w;
}

static void freeWork(Work *w) {
    for (int p = 0; p < 2; p++) {
        free(w->r[p]);
        free(w->e[p]);
    }
    free(w->obs);
    free(w->seqs);
    free(w->fwd);
    free(w->scales);
    free(w->emit);
    free(w->expRec);
    free(w->expErr);
    free(w->known);
    free(w);
}

/**
 * The marker indices of the names in a String array. Returns NULL when one is no marker.
 */
static int *markerIndices(JNIEnv *env, const Ped *ped, jobjectArray markers, int K) {
    int *order = malloc((K + 1) * sizeof(int));
    for (int i = 0; i < K; i++) {
        jstring name = (*env)->GetObjectArrayElement(env, markers, i);
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        order[i] = findMarker(ped, chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
        (*env)->DeleteLocalRef(env, name);
        if (order[i] == ped->numMarkers) {
            free(order);
            return NULL;
        }
    }
    return order;
}

JNIEXPORT void JNICALL Java_com_solnotec_tmap_compute_Pedigree_makeMapNative
        (JNIEnv *env, jobject self, jlong pedigree, jobjectArray markers, jboolean split,
         jdoubleArray distMoth, jdoubleArray distFath, jdoubleArray errorMoth,
         jdoubleArray errorFath, jint mode) {
    Ped *ped = PED(pedigree);
    int K = (*env)->GetArrayLength(env, markers);
    int *order = markerIndices(env, ped, markers, K);
    if (order == NULL)
        return;
    Work *w = newWork(ped, split, K);
    if (mode == MAKE_MAP_BUILD)
        build(w, order, K);
    else if (mode == MAKE_MAP_IMPROVE)
        improve(w, order, K);
    if (mode == MAKE_MAP_BUILD || mode == MAKE_MAP_IMPROVE) {
        // The caller learns the order from its array.
        for (int i = 0; i < K; i++) {
            jstring name = (*env)->NewStringUTF(env, ped->markers[order[i]]);
            (*env)->SetObjectArrayElement(env, markers, i, name);
            (*env)->DeleteLocalRef(env, name);
        }
    }
    fitMap(w, order, K);
    for (int k = 0; k < K - 1; k++) {
        double dM = haldane(w->r[0][k]);
        double dF = haldane(w->r[1][k]);
        (*env)->SetDoubleArrayRegion(env, distMoth, k, 1, &dM);
        (*env)->SetDoubleArrayRegion(env, distFath, k, 1, &dF);
    }
    (*env)->SetDoubleArrayRegion(env, errorMoth, 0, K, w->e[0]);
    (*env)->SetDoubleArrayRegion(env, errorFath, 0, K, w->e[1]);
    freeWork(w);
    free(order);
}

JNIEXPORT void JNICALL Java_com_solnotec_tmap_compute_Pedigree_writeMapNative
        (JNIEnv *env, jobject self, jlong pedigree, jobjectArray markers, jboolean split,
         jstring mapPath) {
    Ped *ped = PED(pedigree);
    int K = (*env)->GetArrayLength(env, markers);
    int *order = markerIndices(env, ped, markers, K);
    FILE *file = order == NULL ? NULL : openPath(env, mapPath, "w");
    if (file == NULL) {
        free(order);
        return;
    }
    Work *w = newWork(ped, split, K);
    fitMap(w, order, K);
    double posM = 0, posF = 0;
    for (int k = 0; k < K; k++) {
        if (k > 0) {
            posM += haldane(w->r[0][k - 1]);
            posF += haldane(w->r[1][k - 1]);
        }
        fprintf(file, "%s\t%.2f", ped->markers[order[k]], posM);
        if (split)
            fprintf(file, "\t%.2f", posF);
        fprintf(file, "\t%.4f", w->e[0][k]);
        if (split)
            fprintf(file, "\t%.4f", w->e[1][k]);
        fputc('\n', file);
    }
    fclose(file);
    freeWork(w);
    free(order);
}
