// Phasing: each parent's alleles put in linkage phase, and the JoinMap locus file.

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "com_solnotec_tmap_compute_Pedigree.h"
#include "tmap.h"

/**
 * Which alleles phasing swapped: swapped[2 * marker + parent], parent 0 the mother.
 */
typedef struct {
    unsigned char *swapped;
} Swaps;

typedef struct {
    int a, b;             // Markers.
    int repulsion;
    double strength;      // The lod at r = min(R, n - R) / n.
    int index;            // Pair order, for equal strengths.
} Pair;

static int strongestFirst(const void *x, const void *y) {
    const Pair *p = x, *q = y;
    if (p->strength != q->strength)
        return p->strength > q->strength ? -1 : 1;
    return p->index - q->index;
}

/**
 * The root of x's set, with x's phase relative to it in *phase. Each marker's phase is kept
 * relative to its parent in the tree; the path is then pointed straight at the root.
 */
static int find(int *up, unsigned char *rel, int x, int *phase) {
    int root = x;
    *phase = 0;
    while (up[root] != root) {
        *phase ^= rel[root];
        root = up[root];
    }
    for (int cur = x, curPhase = *phase; cur != root; ) {
        int next = up[cur];
        int nextPhase = curPhase ^ rel[cur];
        up[cur] = root;
        rel[cur] = curPhase;
        cur = next;
        curPhase = nextPhase;
    }
    return root;
}

static int heterozygous(char **alleles) {
    return alleles[0] != NULL && strcmp(alleles[0], alleles[1]) != 0;
}

/**
 * Phases one parent (0 mother, 1 father): joins its heterozygous markers, strongest pair first,
 * so that each pair's coupling or repulsion holds, then swaps its alleles at every marker whose
 * phase differs from its root's.
 */
static void phaseParent(Ped *ped, const signed char *obs, int p, unsigned char *swapped) {
    int parent = p == 0 ? ped->mother : ped->father;
    int numMarkers = ped->numMarkers;
    int *het = malloc(numMarkers * sizeof(int));
    int numHet = 0;
    for (int m = 0; m < numMarkers; m++) {
        if (heterozygous(ped->alleles[parent] + 2 * m))
            het[numHet++] = m;
    }
    Pair *pairs = malloc(((size_t) numHet * numHet / 2 + 1) * sizeof(Pair));
    int numPairs = 0;
    for (int i = 0; i < numHet; i++) {
        for (int j = i + 1; j < numHet; j++) {
            int n = 0, R = 0;
            countRecombinants(obs + OBS(ped, het[i], p, 0), obs + OBS(ped, het[j], p, 0),
                              ped->numChildren, &n, &R);
            Pair pair = { i, j, R > n - R, lod(n, R < n - R ? R : n - R), numPairs };
            pairs[numPairs++] = pair;
        }
    }
    qsort(pairs, numPairs, sizeof(Pair), strongestFirst);
    int *up = malloc((numHet + 1) * sizeof(int));
    unsigned char *rel = calloc(numHet + 1, 1);
    for (int i = 0; i < numHet; i++)
        up[i] = i;
    for (int k = 0; k < numPairs; k++) {
        int phaseA, phaseB;
        int rootA = find(up, rel, pairs[k].a, &phaseA);
        int rootB = find(up, rel, pairs[k].b, &phaseB);
        if (rootA == rootB)
            continue;
        up[rootB] = rootA;
        rel[rootB] = phaseA ^ phaseB ^ pairs[k].repulsion;
    }
    for (int i = 0; i < numHet; i++) {
        int phase;
        find(up, rel, i, &phase);
        if (phase) {
            char **a = ped->alleles[parent] + 2 * het[i];
            char *first = a[0];
            a[0] = a[1];
            a[1] = first;
            swapped[2 * het[i] + p] = 1;
        }
    }
    free(het);
    free(pairs);
    free(up);
    free(rel);
}

JNIEXPORT jlong JNICALL Java_com_solnotec_tmap_compute_Pedigree_phasingNative
        (JNIEnv *env, jobject self, jlong pedigree) {
    Ped *ped = PED(pedigree);
    Swaps *swaps = malloc(sizeof(Swaps));
    swaps->swapped = calloc(2 * ped->numMarkers, 1);
    // A parent's observations depend on its own allele order only, so one reading serves both.
    signed char *obs = observeAll(ped);
    for (int p = 0; p < 2; p++)
        phaseParent(ped, obs, p, swaps->swapped);
    free(obs);
    return (jlong) (intptr_t) swaps;
}

JNIEXPORT void JNICALL Java_com_solnotec_tmap_compute_Pedigree_freeSwaps
        (JNIEnv *env, jobject self, jlong firstSwap) {
    Swaps *swaps = (Swaps *) (intptr_t) firstSwap;
    free(swaps->swapped);
    free(swaps);
}

/**
 * One marker's JoinMap locus: the parents' alleles in the order read, its segregation type, the
 * letter of each of those alleles, and the allele of each parent's first letter.
 */
typedef struct {
    char *alleles[2][2];
    const char *type;     // NULL for a marker left out.
    char letters[2][2];
    const char *first[2];
} Locus;

static void classify(Locus *l) {
    char **m = l->alleles[0];
    char **f = l->alleles[1];
    l->type = NULL;
    if (m[0] == NULL || f[0] == NULL)
        return;
    int mHet = heterozygous(m);
    int fHet = heterozygous(f);
    if (mHet != fHet) {
        // One parent heterozygous: <lmxll> when it is the mother, <nnxnp> when the father.
        int p = fHet;
        char **h = l->alleles[p];
        const char *letters = p == 0 ? "lm" : "np";
        l->type = p == 0 ? "<lmxll>" : "<nnxnp>";
        l->first[p] = strcmp(h[1], l->alleles[1 - p][0]) == 0 ? h[1] : h[0];
        l->letters[p][0] = letters[l->first[p] != h[0]];
        l->letters[p][1] = letters[l->first[p] == h[0]];
        l->letters[1 - p][0] = l->letters[1 - p][1] = letters[0];
        l->first[1 - p] = NULL;
        return;
    }
    if (!mHet)
        return;   // Homozygous in both parents.
    // Both heterozygous: which of the mother's alleles each of the father's is, if any.
    int shared[2];
    for (int j = 0; j < 2; j++)
        shared[j] = strcmp(f[j], m[0]) == 0 ? 0 : strcmp(f[j], m[1]) == 0 ? 1 : -1;
    if (shared[0] >= 0 && shared[1] >= 0) {
        l->type = "<hkxhk>";
        l->letters[0][0] = 'h';
        l->letters[0][1] = 'k';
        for (int j = 0; j < 2; j++)
            l->letters[1][j] = shared[j] == 0 ? 'h' : 'k';
        l->first[0] = l->first[1] = m[0];
    }
    else if (shared[0] >= 0 || shared[1] >= 0) {
        l->type = "<efxeg>";
        int j = shared[0] >= 0 ? 0 : 1;
        l->first[0] = l->first[1] = f[j];
        l->letters[0][shared[j]] = 'e';
        l->letters[0][1 - shared[j]] = 'f';
        l->letters[1][j] = 'e';
        l->letters[1][1 - j] = 'g';
    }
    else {
        l->type = "<abxcd>";
        l->letters[0][0] = 'a';
        l->letters[0][1] = 'b';
        l->letters[1][0] = 'c';
        l->letters[1][1] = 'd';
        l->first[0] = m[0];
        l->first[1] = f[0];
    }
}

/**
 * A child's code: the letters of the mother's and father's alleles that make its genotype, in
 * alphabetical order (ll lm, nn np, hh hk kk, ...); "--" when missing or when none do.
 */
static void childCode(const Locus *l, char **x, char *code) {
    strcpy(code, "--");
    for (int i = 0; x[0] != NULL && i < 2; i++) {
        for (int j = 0; j < 2; j++) {
            if (makesGenotype(l->alleles[0][i], l->alleles[1][j], x)) {
                char a = l->letters[0][i], b = l->letters[1][j];
                code[0] = a < b ? a : b;
                code[1] = a < b ? b : a;
                return;
            }
        }
    }
}

JNIEXPORT void JNICALL Java_com_solnotec_tmap_compute_Pedigree_writeJoinMapFileNative
        (JNIEnv *env, jobject self, jlong pedigree, jlong swapsPtr, jstring joinPath) {
    Ped *ped = PED(pedigree);
    Swaps *swaps = (Swaps *) (intptr_t) swapsPtr;
    FILE *file = openPath(env, joinPath, "w");
    if (file == NULL)
        return;
    Locus *loci = malloc(ped->numMarkers * sizeof(Locus));
    int numLoci = 0;
    for (int k = 0; k < ped->numMarkers; k++) {
        // The order read: the current alleles with the swaps undone.
        for (int p = 0; p < 2; p++) {
            char **now = ped->alleles[p == 0 ? ped->mother : ped->father] + 2 * k;
            int s = swaps->swapped[2 * k + p];
            loci[k].alleles[p][0] = now[s];
            loci[k].alleles[p][1] = now[1 - s];
        }
        classify(&loci[k]);
        numLoci += loci[k].type != NULL;
    }
    const char *base = strrchr(ped->path, '/') == NULL ? ped->path : strrchr(ped->path, '/') + 1;
    const char *dot = strrchr(base, '.');
    int nameLength = dot == NULL || dot == base ? (int) strlen(base) : (int) (dot - base);
    fprintf(file, "name = %.*s\npopt = CP\nnloc = %d\nnind = %d\n\n", nameLength, base, numLoci,
            ped->numChildren);
    for (int k = 0; k < ped->numMarkers; k++) {
        Locus *l = &loci[k];
        if (l->type == NULL)
            continue;
        // The phase: whether the allele of each parent's first letter is on its first haplotype.
        char phase[3] = "--";
        for (int p = 0; p < 2; p++) {
            const char *now = ped->alleles[p == 0 ? ped->mother : ped->father][2 * k];
            if (l->first[p] != NULL)
                phase[p] = strcmp(now, l->first[p]) == 0 ? '0' : '1';
        }
        fprintf(file, "%s %s {%s}\n", ped->markers[k], l->type, phase);
        for (int c = 0; c < ped->numChildren; c++) {
            char code[3];
            childCode(l, ped->alleles[ped->children[c]] + 2 * k, code);
            fprintf(file, c == 0 ? "%s" : " %s", code);
        }
        fputc('\n', file);
    }
    fclose(file);
    free(loci);
}
