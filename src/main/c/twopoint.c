// Two-point statistics between markers, over the meioses of both parents.

#include <math.h>
#include <stdlib.h>

#include "com_solnotec_tmap_compute_Pedigree.h"
#include "tmap.h"

void countRecombinants(const signed char *x, const signed char *y, int n, int *informative,
                       int *recombinant) {
    for (int i = 0; i < n; i++) {
        if (x[i] >= 0 && y[i] >= 0) {
            (*informative)++;
            *recombinant += x[i] != y[i];
        }
    }
}

double lod(int n, int R) {
    if (n == 0 || 2 * R >= n)
        return 0;
    double r = (double) R / n;
    // 0 log 0 = 0, so a pair with no recombinant leaves out the first term.
    return (R > 0 ? R * log10(2 * r) : 0) + (n - R) * log10(2 * (1 - r));
}

double haldane(double r) {
    return r >= 0.5 ? INFINITY : -50 * log(1 - 2 * r);
}

JNIEXPORT void JNICALL Java_com_solnotec_tmap_compute_Pedigree_compute2PtsNative
        (JNIEnv *env, jobject self, jlong pedigree, jobjectArray markers, jobjectArray lods,
         jobjectArray dists) {
    Ped *ped = PED(pedigree);
    int numMarkers = ped->numMarkers;
    int numChildren = ped->numChildren;
    signed char *obs = observeAll(ped);
    // Full matrices, row by row; each pair is counted once and mirrored.
    double *lodAll = calloc((size_t) numMarkers * numMarkers, sizeof(double));
    double *distAll = calloc((size_t) numMarkers * numMarkers, sizeof(double));
    for (int a = 0; a < numMarkers; a++) {
        for (int b = a + 1; b < numMarkers; b++) {
            int n = 0, R = 0;
            for (int p = 0; p < 2; p++)
                countRecombinants(obs + OBS(ped, a, p, 0), obs + OBS(ped, b, p, 0), numChildren,
                                  &n, &R);
            lodAll[a * numMarkers + b] = lodAll[b * numMarkers + a] = lod(n, R);
            distAll[a * numMarkers + b] = distAll[b * numMarkers + a] =
                n == 0 ? INFINITY : haldane((double) R / n);
        }
    }
    for (int a = 0; a < numMarkers; a++) {
        jstring name = (*env)->NewStringUTF(env, ped->markers[a]);
        (*env)->SetObjectArrayElement(env, markers, a, name);
        (*env)->DeleteLocalRef(env, name);
        jdoubleArray lodArray = (*env)->NewDoubleArray(env, numMarkers);
        jdoubleArray distArray = (*env)->NewDoubleArray(env, numMarkers);
        (*env)->SetDoubleArrayRegion(env, lodArray, 0, numMarkers, lodAll + a * numMarkers);
        (*env)->SetDoubleArrayRegion(env, distArray, 0, numMarkers, distAll + a * numMarkers);
        (*env)->SetObjectArrayElement(env, lods, a, lodArray);
        (*env)->SetObjectArrayElement(env, dists, a, distArray);
        (*env)->DeleteLocalRef(env, lodArray);
        (*env)->DeleteLocalRef(env, distArray);
    }
    free(lodAll);
    free(distAll);
    free(obs);
}
