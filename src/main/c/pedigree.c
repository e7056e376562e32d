// Reading, writing and freeing pedigrees, and reading linkage group files.

#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "com_solnotec_tmap_compute_Pedigree.h"
#include "tmap.h"

/**
 * Splits a line in place into its fields, separated by spaces or tabs. Returns the number of
 * fields; *fields is a new array of pointers into the line.
 */
static int splitFields(char *line, char ***fields) {
    int n = 0;
    *fields = malloc((strlen(line) / 2 + 1) * sizeof(char *));
    for (char *tok = strtok(line, " \t\r\n"); tok != NULL; tok = strtok(NULL, " \t\r\n"))
        (*fields)[n++] = tok;
    return n;
}

static void freePedigree(Ped *ped) {
    for (int i = 0; i < 3; i++)
        free(ped->titles[i]);
    for (int m = 0; m < ped->numMarkers; m++)
        free(ped->markers[m]);
    for (int i = 0; i < ped->numInds; i++) {
        for (int a = 0; a < 2 * ped->numMarkers; a++)
            free(ped->alleles[i][a]);
        free(ped->alleles[i]);
        free(ped->ids[i]);
    }
    free(ped->path);
    free(ped->markers);
    free(ped->alleles);
    free(ped->ids);
    free(ped->motherOf);
    free(ped->fatherOf);
    free(ped->children);
    free(ped);
}

/**
 * Parses "a/b" into two new strings, or "-" into two NULLs. Returns 0 for a bad genotype.
 */
static int parseGenotype(const char *field, char **alleles) {
    alleles[0] = alleles[1] = NULL;
    if (strcmp(field, "-") == 0)
        return 1;
    const char *slash = strchr(field, '/');
    if (slash == NULL || slash == field || slash[1] == '\0' || strchr(slash + 1, '/') != NULL)
        return 0;
    alleles[0] = strndup(field, slash - field);
    alleles[1] = strdup(slash + 1);
    return 1;
}

FILE *openPath(JNIEnv *env, jstring path, const char *mode) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(chars, mode);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return file;
}

int findMarker(const Ped *ped, const char *name) {
    int m = 0;
    while (m < ped->numMarkers && strcmp(ped->markers[m], name) != 0)
        m++;
    return m;
}

static int findId(const Ped *ped, const char *id) {
    for (int i = 0; i < ped->numInds; i++) {
        if (strcmp(ped->ids[i], id) == 0)
            return i;
    }
    return -1;
}

/**
 * Links every individual to its parents, given their ids, and checks that the pedigree is one
 * full-sib family. Returns 0 when it isn't.
 */
static int linkFamily(Ped *ped, char **parentIds) {
    int numFounders = 0;
    ped->mother = ped->father = -1;
    ped->children = malloc(ped->numInds * sizeof(int));
    for (int i = 0; i < ped->numInds; i++) {
        int founderM = strcmp(parentIds[2 * i], "0") == 0;
        int founderF = strcmp(parentIds[2 * i + 1], "0") == 0;
        ped->motherOf[i] = founderM ? -1 : findId(ped, parentIds[2 * i]);
        ped->fatherOf[i] = founderF ? -1 : findId(ped, parentIds[2 * i + 1]);
        if (founderM && founderF) {
            numFounders++;
            continue;
        }
        if (ped->motherOf[i] < 0 || ped->fatherOf[i] < 0)
            return 0;   // One parent unknown or given as 0.
        if (ped->mother < 0) {
            ped->mother = ped->motherOf[i];
            ped->father = ped->fatherOf[i];
        }
        if (ped->motherOf[i] != ped->mother || ped->fatherOf[i] != ped->father)
            return 0;   // Not one family.
        ped->children[ped->numChildren++] = i;
    }
    if (numFounders != 2 || ped->numChildren == 0 || ped->mother == ped->father)
        return 0;
    // The children's parents must be the two founders themselves.
    return ped->motherOf[ped->mother] < 0 && ped->motherOf[ped->father] < 0;
}

/**
 * Reads a pedigree file as the README describes. Returns NULL on any failure.
 */
static Ped *readPedigree(const char *path) {
    FILE *file = fopen(path, "r");
    if (file == NULL)
        return NULL;
    Ped *ped = calloc(1, sizeof(Ped));
    ped->path = strdup(path);
    char **parentIds = NULL;
    char *line = NULL;
    size_t lineCap = 0;
    int capInds = 0;
    int haveHeader = 0;
    int ok = 1;
    while (ok && getline(&line, &lineCap, file) != -1) {
        char **fields;
        int n = splitFields(line, &fields);
        if (n == 0 || fields[0][0] == '#') {
            // Blank line or comment.
        }
        else if (!haveHeader) {
            haveHeader = 1;
            ok = n > 3;   // At least one marker.
            for (int i = 0; ok && i < 3; i++)
                ped->titles[i] = strdup(fields[i]);
            if (ok) {
                ped->numMarkers = n - 3;
                ped->markers = malloc(ped->numMarkers * sizeof(char *));
                for (int m = 0; m < ped->numMarkers; m++)
                    ped->markers[m] = strdup(fields[m + 3]);
            }
        }
        else if (n != 3 + ped->numMarkers) {
            ok = 0;
        }
        else {
            if (ped->numInds == capInds) {
                capInds = 2 * capInds + 16;
                ped->ids = realloc(ped->ids, capInds * sizeof(char *));
                ped->alleles = realloc(ped->alleles, capInds * sizeof(char **));
                parentIds = realloc(parentIds, 2 * capInds * sizeof(char *));
            }
            int i = ped->numInds++;
            ped->ids[i] = strdup(fields[0]);
            parentIds[2 * i] = strdup(fields[1]);
            parentIds[2 * i + 1] = strdup(fields[2]);
            ped->alleles[i] = calloc(2 * ped->numMarkers, sizeof(char *));
            for (int m = 0; ok && m < ped->numMarkers; m++)
                ok = parseGenotype(fields[m + 3], ped->alleles[i] + 2 * m);
        }
        free(fields);
    }
    free(line);
    fclose(file);

    ped->motherOf = malloc(ped->numInds * sizeof(int));
    ped->fatherOf = malloc(ped->numInds * sizeof(int));
    ok = ok && haveHeader && linkFamily(ped, parentIds);
    for (int i = 0; i < 2 * ped->numInds; i++)
        free(parentIds[i]);
    free(parentIds);
    if (!ok) {
        freePedigree(ped);
        return NULL;
    }
    return ped;
}

JNIEXPORT jlong JNICALL Java_com_solnotec_tmap_compute_Pedigree_readPedigreeFile
        (JNIEnv *env, jobject self, jstring pedfileName) {
    const char *path = (*env)->GetStringUTFChars(env, pedfileName, NULL);
    Ped *ped = readPedigree(path);
    (*env)->ReleaseStringUTFChars(env, pedfileName, path);
    return (jlong) (intptr_t) ped;
}

JNIEXPORT void JNICALL Java_com_solnotec_tmap_compute_Pedigree_freePed
        (JNIEnv *env, jobject self, jlong pedigree) {
    freePedigree(PED(pedigree));
}

JNIEXPORT jint JNICALL Java_com_solnotec_tmap_compute_Pedigree_getNumMarkers
        (JNIEnv *env, jobject self, jlong pedigree) {
    return PED(pedigree)->numMarkers;
}

JNIEXPORT void JNICALL Java_com_solnotec_tmap_compute_Pedigree_writePedNative
        (JNIEnv *env, jobject self, jlong pedigree, jstring pedPath) {
    Ped *ped = PED(pedigree);
    FILE *file = openPath(env, pedPath, "w");
    if (file == NULL)
        return;
    fprintf(file, "%s\t%s\t%s", ped->titles[0], ped->titles[1], ped->titles[2]);
    for (int m = 0; m < ped->numMarkers; m++)
        fprintf(file, "\t%s", ped->markers[m]);
    fputc('\n', file);
    for (int i = 0; i < ped->numInds; i++) {
        fprintf(file, "%s\t%s\t%s", ped->ids[i],
                ped->motherOf[i] < 0 ? "0" : ped->ids[ped->motherOf[i]],
                ped->fatherOf[i] < 0 ? "0" : ped->ids[ped->fatherOf[i]]);
        for (int m = 0; m < ped->numMarkers; m++) {
            char **a = ped->alleles[i] + 2 * m;
            if (a[0] == NULL)
                fputs("\t-", file);
            else
                fprintf(file, "\t%s/%s", a[0], a[1]);
        }
        fputc('\n', file);
    }
    fclose(file);
}

JNIEXPORT jobjectArray JNICALL Java_com_solnotec_tmap_compute_Pedigree_getOrderNative
        (JNIEnv *env, jobject self, jlong pedigree, jstring markerPath) {
    Ped *ped = PED(pedigree);
    FILE *file = openPath(env, markerPath, "r");
    if (file == NULL)
        return NULL;
    int *order = NULL;
    int length = 0;
    char *line = NULL;
    size_t lineCap = 0;
    int ok = 1;
    while (ok && getline(&line, &lineCap, file) != -1) {
        char *name = line + strspn(line, " \t\r\n");
        char *end = name + strlen(name);
        while (end > name && strchr(" \t\r\n", end[-1]) != NULL)
            end--;
        *end = '\0';
        if (*name == '\0')
            continue;
        int m = findMarker(ped, name);
        ok = m < ped->numMarkers;   // A name that is no marker of the pedigree.
        order = realloc(order, (length + 1) * sizeof(int));
        order[length++] = m;
    }
    free(line);
    fclose(file);
    jobjectArray result = NULL;
    if (ok) {
        jclass stringClass = (*env)->FindClass(env, "java/lang/String");
        result = (*env)->NewObjectArray(env, length, stringClass, NULL);
        for (int i = 0; i < length; i++) {
            jstring name = (*env)->NewStringUTF(env, ped->markers[order[i]]);
            (*env)->SetObjectArrayElement(env, result, i, name);
            (*env)->DeleteLocalRef(env, name);
        }
    }
    free(order);
    return result;
}

int makesGenotype(const char *m, const char *f, char **c) {
    return (strcmp(m, c[0]) == 0 && strcmp(f, c[1]) == 0) ||
           (strcmp(m, c[1]) == 0 && strcmp(f, c[0]) == 0);
}

/**
 * The haplotype that a child received from one parent (0 mother, 1 father): the pairs (i, j) with
 * {m[i], f[j]} = {c[0], c[1]} must all share one i (or j); otherwise, or when a genotype is
 * missing, it is unknown.
 */
static signed char observe(char **m, char **f, char **c, int parent) {
    if (m[0] == NULL || f[0] == NULL || c[0] == NULL)
        return -1;
    signed char found = -1;
    for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 2; j++) {
            if (makesGenotype(m[i], f[j], c)) {
                signed char h = parent == 0 ? i : j;
                if (found < 0)
                    found = h;
                else if (found != h)
                    return -1;
            }
        }
    }
    return found;
}

signed char *observeAll(const Ped *ped) {
    signed char *obs = malloc(2 * ped->numMarkers * ped->numChildren);
    for (int m = 0; m < ped->numMarkers; m++) {
        char **moth = ped->alleles[ped->mother] + 2 * m;
        char **fath = ped->alleles[ped->father] + 2 * m;
        for (int c = 0; c < ped->numChildren; c++) {
            char **child = ped->alleles[ped->children[c]] + 2 * m;
            for (int p = 0; p < 2; p++)
                obs[OBS(ped, m, p, c)] = observe(moth, fath, child, p);
        }
    }
    return obs;
}
