/*
 * Stand-in for libpwresetjni, the native library behind com.belnovia.samba.SambaLib, and for the
 * Windows domain controller it resets passwords on through Samba. The "controller" is a plain
 * text store, one "DOMAIN\user:password" line per account, at the path in the Java system
 * property pwreset.store (default /opt/WiKID/private/pwreset.store).
 * Returns 0 when the password was set, 1..6 when the field it needs is empty (pdcHostName,
 * adminUserName, adminPassword, domainName, userName, password, in that order), 7 on a store
 * I/O error.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_STORE "/opt/WiKID/private/pwreset.store"

static char *field(JNIEnv *env, jobject info, const char *name)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), name, "Ljava/lang/String;");
	jstring s = (jstring) (*env)->GetObjectField(env, info, id);
	const char *c;
	char *copy;
	if (s == NULL)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static char *store_path(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring p = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "pwreset.store"));
	const char *c;
	char *copy;
	if (p == NULL)
		return strdup(DEFAULT_STORE);
	c = (*env)->GetStringUTFChars(env, p, NULL);
	copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, p, c);
	return copy;
}

/* Rewrites the store with the account's line replaced (or added). */
static int set_password(const char *path, const char *account, const char *password)
{
	char tmp[4096], line[4096];
	size_t alen = strlen(account);
	FILE *in, *out;
	snprintf(tmp, sizeof tmp, "%s.tmp", path);
	out = fopen(tmp, "w");
	if (out == NULL)
		return 7;
	in = fopen(path, "r");
	if (in != NULL) {
		while (fgets(line, sizeof line, in) != NULL) {
			if (strncmp(line, account, alen) == 0 && line[alen] == ':')
				continue;
			fputs(line, out);
		}
		fclose(in);
	}
	fprintf(out, "%s:%s\n", account, password);
	if (fclose(out) != 0 || rename(tmp, path) != 0)
		return 7;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_belnovia_samba_SambaLib_passwReset(JNIEnv *env, jclass cls, jobject info)
{
	static const char *names[] = {"pdcHostName", "adminUserName", "adminPassword", "domainName", "userName", "password"};
	char *v[6];
	char *path, *account;
	int i, rc = 0;
	for (i = 0; i < 6; i++)
		v[i] = field(env, info, names[i]);
	for (i = 0; i < 6 && rc == 0; i++)
		if (v[i][0] == '\0')
			rc = i + 1;
	if (rc == 0) {
		path = store_path(env);
		account = malloc(strlen(v[3]) + strlen(v[4]) + 2);
		sprintf(account, "%s\\%s", v[3], v[4]);
		rc = set_password(path, account, v[5]);
		free(account);
		free(path);
	}
	for (i = 0; i < 6; i++)
		free(v[i]);
	return rc;
}
