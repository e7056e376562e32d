#ifndef TMAP_H
#define TMAP_H

#include <stdint.h>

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

#endif
