/*
 * Stand-in for libgcme, the map engine behind com.brabevex.plugin.GcmeJNI, which can't be had here.
 * It renders nothing: a tile is a blank 256x256 PNG, and a map's features are the JSON files that its
 * package brings beside the map file (maps/map7.xml, maps/map7/layer5/12.json). Errors come back as text.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <ftw.h>
#include <limits.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>

#define UTF(s) (*env)->GetStringUTFChars(env, s, NULL)
#define RELEASE(s, c) (*env)->ReleaseStringUTFChars(env, s, c)

extern char **environ;

static const char *BLANK_TILE = "iVBORw0KGgoAAAANSUhEUgAAAQAAAAEACAQAAAD2e2DtAAAAlUlEQVR42u3BAQ0AAADCoPdP7ewBFAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA3AR4AAY/4QuAAAAAASUVORK5CYII=";

static __thread long long cache_bytes;

/* Writes s as the inside of a JSON string. */
static void json_chars(FILE *out, const char *s) {
    for (; *s; s++) {
        if (*s == '"' || *s == '\\')
            fprintf(out, "\\%c", *s);
        else if ((unsigned char) *s < 0x20)
            fprintf(out, "\\u%04x", *s);
        else
            fputc(*s, out);
    }
}

/* Closes the answer written into out and hands it to Java. */
static jstring answer(JNIEnv *env, FILE *out, char **buf) {
    fclose(out);
    jstring result = (*env)->NewStringUTF(env, *buf);
    free(*buf);
    return result;
}

static jstring json_error(JNIEnv *env, const char *what, const char *path) {
    int err = errno;
    char *buf;
    size_t len;
    FILE *out = open_memstream(&buf, &len);
    fprintf(out, "{\"error\":\"%s ", what);
    json_chars(out, path);
    fprintf(out, ": %s\"}", strerror(err));
    return answer(env, out, &buf);
}

/* The whole text of a file, or NULL where it can't be read. */
static char *read_text(const char *path) {
    FILE *in = fopen(path, "rb");
    if (!in)
        return NULL;
    char *buf, chunk[4096];
    size_t len, n;
    FILE *out = open_memstream(&buf, &len);
    while ((n = fread(chunk, 1, sizeof chunk, in)) > 0)
        fwrite(chunk, 1, n, out);
    fclose(in);
    fclose(out);
    return buf;
}

/* The length of a map file's path less ".xml": its features lie in the folder of that name. */
static int map_base(const char *map_xml) {
    size_t n = strlen(map_xml);
    return (int) (n > 4 && strcmp(map_xml + n - 4, ".xml") == 0 ? n - 4 : n);
}

/* The value of name in a query of name=value pairs joined by '&'; empty where it is absent. */
static void param(const char *query, const char *name, char *value, size_t size) {
    size_t n = strlen(name);
    value[0] = 0;
    for (const char *p = query; p; p = strchr(p, '&') ? strchr(p, '&') + 1 : NULL) {
        if (strncmp(p, name, n) == 0 && p[n] == '=') {
            snprintf(value, size, "%.*s", (int) strcspn(p + n + 1, "&"), p + n + 1);
            return;
        }
    }
}

static int is_json(const struct dirent *entry) {
    size_t n = strlen(entry->d_name);
    return n > 5 && strcmp(entry->d_name + n - 5, ".json") == 0;
}

static int add_size(const char *path, const struct stat *st, int type, struct FTW *ftw) {
    if (type == FTW_F)
        cache_bytes += st->st_size;
    return 0;
}

static int remove_entry(const char *path, const struct stat *st, int type, struct FTW *ftw) {
    return remove(path);
}

/* Removes path with all under it; writes the error into msg, and nothing where there was nothing to remove. */
static void remove_tree(const char *path, char *msg, size_t size) {
    if (nftw(path, remove_entry, 16, FTW_DEPTH | FTW_PHYS) != 0 && errno != ENOENT)
        snprintf(msg, size, "%s: %s", path, strerror(errno));
}

JNIEXPORT void JNICALL Java_com_brabevex_plugin_GcmeJNI_gcInit(JNIEnv *env, jclass cls, jstring connection) {
    const char *conn = UTF(connection);
    const char *eq = strchr(conn, '=');
    if (eq) {
        char *name = strndup(conn, eq - conn);
        setenv(name, eq + 1, 1);
        free(name);
    }
    RELEASE(connection, conn);
}

JNIEXPORT jstring JNICALL Java_com_brabevex_plugin_GcmeJNI_gcUnpackMapPackage(JNIEnv *env, jclass cls, jstring package, jstring fng) {
    const char *pkg = UTF(package), *dir = UTF(fng);
    char *argv[] = {"unzip", "-o", "-q", (char *) pkg, "-d", (char *) dir, NULL};
    char msg[PATH_MAX + 64] = "";
    pid_t pid;
    int status = 0;
    int err = posix_spawnp(&pid, "unzip", NULL, NULL, argv, environ);
    if (err)
        snprintf(msg, sizeof msg, "unzip: %s", strerror(err));
    else if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status) || WEXITSTATUS(status) != 0)
        snprintf(msg, sizeof msg, "unzip %s failed with status %d", pkg, WEXITSTATUS(status));
    RELEASE(package, pkg);
    RELEASE(fng, dir);
    return (*env)->NewStringUTF(env, msg);
}

JNIEXPORT jstring JNICALL Java_com_brabevex_plugin_GcmeJNI_gcGetMapTile(JNIEnv *env, jclass cls, jstring dbStr, jstring queryStr) {
    const char *query = UTF(queryStr);
    char file[PATH_MAX], value[256];
    struct stat st;
    jstring result;
    param(query, "f", file, sizeof file);
    if (stat(file, &st) != 0) {
        result = json_error(env, "no map file", file);
    } else {
        char *buf;
        size_t len;
        FILE *out = open_memstream(&buf, &len);
        const char *names[] = {"l", "z", "x", "y"};
        for (int i = 0; i < 4; i++) {
            param(query, names[i], value, sizeof value);
            fprintf(out, "%s\"%s\":\"", i ? "," : "{", names[i]);
            json_chars(out, value);
            fputc('"', out);
        }
        fprintf(out, ",\"tile\":\"%s\"}", BLANK_TILE);
        result = answer(env, out, &buf);
    }
    RELEASE(queryStr, query);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_brabevex_plugin_GcmeJNI_gcGetFeature(JNIEnv *env, jclass cls, jstring fng, jstring mapXml, jstring layer, jstring id) {
    const char *xml = UTF(mapXml), *lay = UTF(layer), *fid = UTF(id);
    char path[PATH_MAX];
    snprintf(path, sizeof path, "%.*s/%s/%s.json", map_base(xml), xml, lay, fid);
    char *text = read_text(path);
    jstring result = text ? (*env)->NewStringUTF(env, text) : json_error(env, "no feature", path);
    free(text);
    RELEASE(mapXml, xml);
    RELEASE(layer, lay);
    RELEASE(id, fid);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_brabevex_plugin_GcmeJNI_gcSearch(JNIEnv *env, jclass cls, jstring fng, jstring mapXml, jstring text, jstring layerIds, jint start, jint count) {
    const char *xml = UTF(mapXml), *wanted = UTF(text), *ids = UTF(layerIds);
    char *buf, *saved, dir[PATH_MAX], path[PATH_MAX + 256];
    size_t len;
    int found = 0, kept = 0;
    FILE *out = open_memstream(&buf, &len);
    char *layers = strdup(ids);
    fputc('[', out);
    for (char *layer = strtok_r(layers, ",", &saved); layer; layer = strtok_r(NULL, ",", &saved)) {
        struct dirent **names;
        snprintf(dir, sizeof dir, "%.*s/layer%s", map_base(xml), xml, layer);
        int n = scandir(dir, &names, is_json, alphasort);
        for (int i = 0; i < n; i++) {
            snprintf(path, sizeof path, "%s/%s", dir, names[i]->d_name);
            char *feature = read_text(path);
            if (feature && strcasestr(feature, wanted) && found++ >= start && kept < count) {
                if (kept++)
                    fputc(',', out);
                fputs(feature, out);
            }
            free(feature);
            free(names[i]);
        }
        if (n >= 0)
            free(names);
    }
    fputc(']', out);
    free(layers);
    RELEASE(mapXml, xml);
    RELEASE(text, wanted);
    RELEASE(layerIds, ids);
    return answer(env, out, &buf);
}

JNIEXPORT jint JNICALL Java_com_brabevex_plugin_GcmeJNI_gcGetCacheSize(JNIEnv *env, jclass cls, jstring cacheDir) {
    const char *dir = UTF(cacheDir);
    cache_bytes = 0;
    nftw(dir, add_size, 16, FTW_PHYS);
    RELEASE(cacheDir, dir);
    return (jint) cache_bytes;
}

JNIEXPORT jstring JNICALL Java_com_brabevex_plugin_GcmeJNI_gcRemoveCache(JNIEnv *env, jclass cls, jstring cacheDir) {
    const char *dir = UTF(cacheDir);
    char msg[PATH_MAX + 64] = "";
    remove_tree(dir, msg, sizeof msg);
    RELEASE(cacheDir, dir);
    return (*env)->NewStringUTF(env, msg);
}

JNIEXPORT jstring JNICALL Java_com_brabevex_plugin_GcmeJNI_gcRemoveMapPackage(JNIEnv *env, jclass cls, jstring fng, jstring mapId) {
    const char *dir = UTF(fng), *id = UTF(mapId);
    char path[PATH_MAX], msg[PATH_MAX + 64] = "";
    snprintf(path, sizeof path, "%smaps/map%s.xml", dir, id);
    remove_tree(path, msg, sizeof msg);
    snprintf(path, sizeof path, "%smaps/map%s", dir, id);
    if (!msg[0])
        remove_tree(path, msg, sizeof msg);
    RELEASE(fng, dir);
    RELEASE(mapId, id);
    return (*env)->NewStringUTF(env, msg);
}
