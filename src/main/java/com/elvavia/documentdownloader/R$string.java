/*
 * Constant int resource identifiers, one per named DOWNLOADER_ERROR string, for code that resolves
 * the matching message from resources.
 */
package com.elvavia.documentdownloader;

public final class R$string {
    public static final int DOWNLOADER_ERROR_BADDRM = 0x7f100002;
    public static final int DOWNLOADER_ERROR_BADMD5 = 0x7f100003;
    public static final int DOWNLOADER_ERROR_CANCELLED = 0x7f100004;
    public static final int DOWNLOADER_ERROR_DEFAULT = 0x7f100005;
    public static final int DOWNLOADER_ERROR_OTHERERROR = 0x7f100006;
    public static final int DOWNLOADER_ERROR_SERVERCODE = 0x7f100007;
}
