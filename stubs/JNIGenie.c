/*
 * Stand-in for the native library JNIGenie, which on Mac OS X reads the Address Book and the
 * Keychain. Here both are plain files in the folder named by the environment variable
 * ADDRESS_BOOK (default: AddressBook under the user's home):
 *   <UID>.vcf     one contact, its vCard text; its modification time is the contact's
 *   me            the UID of the user's own card
 *   <name>.group  a group, whose UID is <name>; one member UID a line
 *   keychain      a line user<TAB>password for each saved login
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <sys/stat.h>

static void path(char *buf, size_t size, const char *name, const char *suffix) {
	const char *dir = getenv("ADDRESS_BOOK");
	if (dir != NULL) {
		snprintf(buf, size, "%s/%s%s", dir, name, suffix);
	} else {
		snprintf(buf, size, "%s/AddressBook/%s%s", getenv("HOME"), name, suffix);
	}
}

/* The whole file, NUL-terminated and to be freed, or NULL when it can't be read. */
static char *readFile(const char *file) {
	FILE *f = fopen(file, "rb");
	if (f == NULL) {
		return NULL;
	}
	size_t size = 0, used = 0, n;
	char *text = NULL;
	do {
		size = size * 2 + 4096;
		text = realloc(text, size);
		n = fread(text + used, 1, size - used - 1, f);
		used += n;
	} while (used == size - 1);
	fclose(f);
	text[used] = '\0';
	return text;
}

/* The path of the entry name with suffix, in a buffer of 4096; 0 when name is null. */
static int entryPath(JNIEnv *env, jstring name, const char *suffix, char *file) {
	if (name == NULL) {
		return 0;
	}
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	path(file, 4096, n, suffix);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return 1;
}

static char *readEntry(JNIEnv *env, jstring name, const char *suffix) {
	char file[4096];
	return entryPath(env, name, suffix, file) ? readFile(file) : NULL;
}

static jstring toJava(JNIEnv *env, char *text) {
	jstring s = text == NULL ? NULL : (*env)->NewStringUTF(env, text);
	free(text);
	return s;
}

/* Whether a keychain line is the one of user, whose name has length bytes. */
static int isUserLine(const char *line, const char *user, size_t length) {
	return strncmp(line, user, length) == 0 && line[length] == '\t';
}

/* The value of the first line of the card whose property name is property, or NULL. */
static char *cardValue(char *card, const char *property) {
	size_t length = strlen(property);
	for (char *line = strtok(card, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
		char *colon = strchr(line, ':');
		if (colon != NULL && strncasecmp(line, property, length) == 0
				&& (line[length] == ':' || line[length] == ';')) {
			return colon + 1;
		}
	}
	return NULL;
}

JNIEXPORT jstring JNICALL Java_JNIWrapper_testnative(JNIEnv *env, jclass cls, jstring input) {
	return input;
}

JNIEXPORT jstring JNICALL Java_JNIWrapper_getGroupUID(JNIEnv *env, jclass cls, jstring name) {
	char file[4096];
	struct stat st;
	return entryPath(env, name, ".group", file) && stat(file, &st) == 0 ? name : NULL;
}

JNIEXPORT jboolean JNICALL Java_JNIWrapper_addGroup(JNIEnv *env, jclass cls, jstring name) {
	char file[4096];
	path(file, sizeof file, "", "");
	mkdir(file, 0755);
	FILE *f = entryPath(env, name, ".group", file) ? fopen(file, "a") : NULL;
	if (f == NULL) {
		return JNI_FALSE;
	}
	fclose(f);
	return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_JNIWrapper_getPersons(JNIEnv *env, jclass cls, jstring group) {
	char *members = readEntry(env, group, ".group");
	if (members == NULL) {
		return NULL;
	}
	int count = 0;
	for (char *line = strtok(members, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
		count++;
	}
	jobjectArray persons = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	char *line = members;
	for (int i = 0; i < count; i++) {
		while (*line == '\0') {
			line++;
		}
		(*env)->SetObjectArrayElement(env, persons, i, (*env)->NewStringUTF(env, line));
		line += strlen(line);
	}
	free(members);
	return persons;
}

JNIEXPORT jstring JNICALL Java_JNIWrapper_getME(JNIEnv *env, jclass cls) {
	char file[4096];
	path(file, sizeof file, "me", "");
	char *me = readFile(file);
	if (me != NULL) {
		me[strcspn(me, "\r\n")] = '\0';
	}
	return toJava(env, me);
}

JNIEXPORT jstring JNICALL Java_JNIWrapper_getVCard(JNIEnv *env, jclass cls, jstring uid) {
	return toJava(env, readEntry(env, uid, ".vcf"));
}

/* The person's record is its card. */
JNIEXPORT jstring JNICALL Java_JNIWrapper_getPerson(JNIEnv *env, jclass cls, jstring uid) {
	return Java_JNIWrapper_getVCard(env, cls, uid);
}

JNIEXPORT jobjectArray JNICALL Java_JNIWrapper_getPersonData(JNIEnv *env, jclass cls, jstring uid) {
	char *card = readEntry(env, uid, ".vcf");
	if (card == NULL) {
		return NULL;
	}
	/* N:family;given;middle;prefix;suffix gives {given, family, middle, prefix} */
	char *parts[4] = { NULL, NULL, NULL, NULL };
	char *name = cardValue(card, "N");
	for (int i = 0; name != NULL && i < 4; i++) {
		char *end = strchr(name, ';');
		if (end != NULL) {
			*end = '\0';
		}
		parts[i] = name;
		name = end == NULL ? NULL : end + 1;
	}
	static const int order[4] = { 1, 0, 2, 3 };
	jobjectArray data = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < 4; i++) {
		char *part = parts[order[i]];
		if (part != NULL && *part != '\0') {
			(*env)->SetObjectArrayElement(env, data, i, (*env)->NewStringUTF(env, part));
		}
	}
	free(card);
	return data;
}

JNIEXPORT jstring JNICALL Java_JNIWrapper_getPrimaryEmail(JNIEnv *env, jclass cls, jstring uid) {
	char *card = readEntry(env, uid, ".vcf");
	if (card == NULL) {
		return NULL;
	}
	char *email = cardValue(card, "EMAIL");
	jstring s = (*env)->NewStringUTF(env, email == NULL ? "" : email);
	free(card);
	return s;
}

JNIEXPORT jstring JNICALL Java_JNIWrapper_getModificationDate(JNIEnv *env, jclass cls, jstring uid) {
	char file[4096], date[64];
	struct stat st;
	if (!entryPath(env, uid, ".vcf", file) || stat(file, &st) != 0) {
		return NULL;
	}
	strftime(date, sizeof date, "%Y-%m-%d %H:%M:%S %z", localtime(&st.st_mtime));
	return (*env)->NewStringUTF(env, date);
}

JNIEXPORT jboolean JNICALL Java_JNIWrapper_setVCard(JNIEnv *env, jclass cls, jstring uid, jstring filePath) {
	char file[4096];
	if (uid == NULL || filePath == NULL) {
		return JNI_FALSE;
	}
	const char *p = (*env)->GetStringUTFChars(env, filePath, NULL);
	char *card = readFile(p);
	(*env)->ReleaseStringUTFChars(env, filePath, p);
	entryPath(env, uid, ".vcf", file);
	FILE *f = card == NULL ? NULL : fopen(file, "wb");
	if (f == NULL) {
		free(card);
		return JNI_FALSE;
	}
	fputs(card, f);
	fclose(f);
	free(card);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_JNIWrapper_getPassword(JNIEnv *env, jclass cls, jstring username) {
	char file[4096];
	if (username == NULL) {
		return NULL;
	}
	path(file, sizeof file, "keychain", "");
	char *keychain = readFile(file);
	if (keychain == NULL) {
		return NULL;
	}
	const char *user = (*env)->GetStringUTFChars(env, username, NULL);
	size_t length = strlen(user);
	jstring password = NULL;
	for (char *line = strtok(keychain, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
		if (isUserLine(line, user, length)) {
			password = (*env)->NewStringUTF(env, line + length + 1);
			break;
		}
	}
	(*env)->ReleaseStringUTFChars(env, username, user);
	free(keychain);
	return password;
}

JNIEXPORT jboolean JNICALL Java_JNIWrapper_setPassword(JNIEnv *env, jclass cls, jstring username, jstring password) {
	char file[4096];
	if (username == NULL || password == NULL) {
		return JNI_FALSE;
	}
	path(file, sizeof file, "keychain", "");
	char *keychain = readFile(file);
	FILE *f = fopen(file, "w");
	if (f == NULL) {
		free(keychain);
		return JNI_FALSE;
	}
	const char *user = (*env)->GetStringUTFChars(env, username, NULL);
	const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
	size_t length = strlen(user);
	for (char *line = keychain == NULL ? NULL : strtok(keychain, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
		if (!isUserLine(line, user, length)) {
			fprintf(f, "%s\n", line);
		}
	}
	fprintf(f, "%s\t%s\n", user, pw);
	fclose(f);
	(*env)->ReleaseStringUTFChars(env, username, user);
	(*env)->ReleaseStringUTFChars(env, password, pw);
	free(keychain);
	return JNI_TRUE;
}
