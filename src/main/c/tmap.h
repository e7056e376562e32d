#ifndef TMAP_H
#define TMAP_H

#include <stdint.h>
#include <stdio.h>

#include <jni.h>

/**
 * One full-sib family as read from a pedigree file: the two parents, their children and one
 * genotype per individual and marker. A parent's two alleles are ordered (its linkage phase), a
 * child's are not.
 */
typedef struct {
    char *path;          // The file read, for the JoinMap worksheet's name.
    char *titles[3];     // The header's three column titles.
    int numMarkers;
    char **markers;
    int numInds;
    char **ids;
    char ***alleles;     // alleles[ind][2 * marker + 0 or 1], both NULL when missing.
    int *motherOf;       // Index of each individual's mother, -1 for a founder.
    int *fatherOf;
    int mother;          // The two founders.
    int father;
    int numChildren;
    int *children;       // Indices of the children, in file order.
} Ped;

// The handle that the Java side keeps is the Ped pointer.
#define PED(handle) ((Ped *) (intptr_t) (handle))

// Opens the file that a Java string names; NULL when it can't be opened.
FILE *openPath(JNIEnv *env, jstring path, const char *mode);

// The index of the named marker, or numMarkers when it is no marker of the pedigree.
int findMarker(const Ped *ped, const char *name);

// Whether a mother's allele m and a father's allele f make the genotype c, in either order.
int makesGenotype(const char *m, const char *f, char **c);

// Index into observeAll's array: marker m, parent p (0 mother, 1 father), child c.
#define OBS(ped, m, p, c) ((((m) * 2 + (p)) * (ped)->numChildren) + (c))

/**
 * Which haplotype of each parent every child received at every marker: 0, 1, or -1 when unknown.
 * Returns a new array that OBS indexes.
 */
signed char *observeAll(const Ped *ped);

/**
 * Counts over n meioses the ones informative for both observation rows, and the recombinant ones
 * among them.
 */
void countRecombinants(const signed char *x, const signed char *y, int n, int *informative,
                       int *recombinant);

// The two-point lod of R recombinants among n informative meioses; 0 when n is 0 or R/n >= 0.5.
double lod(int n, int R);

// A recombination fraction in centimorgans by Haldane's function; +infinity from 0.5 up.
double haldane(double r);

#endif
