/*
 * Compile-time constants describing the build: make flags, version, build type, which packages
 * were enabled and which host and library features were detected. Every field is a public static
 * final primitive or string, so Java inlines each value into any code in this package that reads
 * it. The class is package-private and has no methods or state.
 */
package io.pelbenor.vpn_api;

class config
{
    /**
     * Holds the make variables for this build as one space-separated string; RELEASE=y agrees with
     * BUILDTYPE_RELEASE and _RELEASE below.
     */
    public static final String CONFIG_MAKEFLAGS = "DIST=APP ARCH=ANDROID RELEASE=y AUTO_SIGN=y CONFIG_BAT_CYCLE=y CONFIG_BAT_PLATFORM=app_androidr";

    public static final String CONFIG_BUILD_DATE = "06-Apr-17 11:27:21";

    public static final String CONFIG_HOSTNAME = "build-host.example";

    public static final String CONFIG_CVS_TAG = "Ntag-1_41_212";

    public static final boolean CONFIG_AMAZON = false;

    /**
     * Dotted form of the three numeric parts below: 1, 41 and 212 join to 1.41.212, so changing
     * one part without the string leaves them inconsistent.
     */
    public static final String ZON_VERSION = "1.41.212";

    public static final int ZON_VERSION_1 = 1;

    public static final int ZON_VERSION_2 = 41;

    public static final int ZON_VERSION_3 = 212;

    public static final String ZON_COPYRIGHT_YEAR = "2016";

    public static final String CONFIG_HOSTNAME_FULL = "build-host.example";

    /**
     * Of the three build-type flags only RELEASE is true, matching RELEASE=y in CONFIG_MAKEFLAGS.
     */
    public static final boolean BUILDTYPE_DEBUG = false;

    public static final boolean BUILDTYPE_DEV = false;

    public static final boolean BUILDTYPE_RELEASE = true;

    public static final String ANDROID_ZERR = "";

    /**
     * Package flags record which components were enabled for this build; every one listed here is
     * true.
     */
    public static final boolean CONFIG_PKG_PROTOCOL = true;

    public static final boolean CONFIG_PKG_NET = true;

    public static final boolean CONFIG_PKG_LIB = true;

    public static final boolean CONFIG_PKG_SVC = true;

    public static final boolean CONFIG_PKG_SVC_CM = true;

    public static final boolean CONFIG_PKG_ANDROID = true;

    public static final boolean CONFIG_PKG_UI = true;

    public static final boolean CONFIG_PKG_UI_ANDROID = true;

    public static final boolean CONFIG_PKG_WIN = true;

    public static final boolean CONFIG_PKG_BEXT = true;

    public static final boolean CONFIG_PKG_HTTPD = true;

    public static final boolean CONFIG_PKG_UTIL = true;

    public static final boolean CONFIG_PKG_UTIL_WIN32 = true;

    public static final boolean CONFIG_PKG_COMPAT = true;

    public static final boolean CONFIG_PKG_INSTALL = true;

    public static final boolean CONFIG_NODE = true;

    public static final boolean CONFIG_ANDROID_PREMIUM = false;

    public static final boolean HOSTARCH_LINUX = true;

    public static final String HOSTARCH = "Linux";

    /**
     * Host and library capability flags; among the SQLite-related ones only MySQL is absent.
     */
    public static final boolean HAVE_ITIMER = true;

    public static final boolean HAVE_BFD = true;

    public static final boolean HAVE_MYSQL = false;

    public static final boolean HAVE_SQLITE = true;

    public static final boolean HAVE_SQLITE_CACHE_STRESS = true;

    public static final boolean HAVE_SQLITE_SHARED_CACHE = true;

    public static final boolean HAVE_SQLITE_CONFIG_LOG = true;

    public static final boolean HAVE_SQLITE_EXTENDED_ERROR_CODE = true;

    public static final boolean HAVE_SQLITE_WAL = true;

    public static final boolean HAVE_SQLITE_CONFIG_MULTITHREAD = true;

    public static final boolean _RELEASE = true;

    public static final String SVC_EXE = "hola_svc";

    /**
     * Android variant of SVC_EXE, following the lib-prefixed .so shared-library naming.
     */
    public static final String SVC_EXE_ANDROID = "libhola_svc.so";
}
