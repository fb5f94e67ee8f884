/*
 * Exposes to Godot scripts the SHA-256 fingerprint of the app's first signing certificate as 64
 * uppercase hex digits, taken either from PackageManager or by parsing the installed APK file
 * itself. The file path finds the ZIP end-of-central-directory record, following a Zip64 locator
 * when one is present. It then reads the APK Signing Block just before the central directory and
 * walks its ID-value pairs, preferring a v3 or v3.1 signer, then v2, and otherwise scanning
 * META-INF PKCS#7 entries with a minimal DER reader. verifyAppSignature compares the file-derived
 * fingerprint with a caller-supplied one. The public methods return an empty string or false
 * instead of throwing.
 */
package com.belvovex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Godot Android Plugin: BelvoVex
 *
 * Reads the app's signing certificate SHA-256 fingerprint directly from the
 * installed APK file using APK Signature Scheme v2/v3 block parsing, falling
 * back to the v1 (META-INF) signature for certificate extraction.
 */
public class BelvoVexPlugin extends GodotPlugin {

    private static final String TAG = "BelvoVex";

    // ==================== APK Signing Block 常量 ====================
    private static final int APK_SIG_SCHEME_V2_ID = 0x7109871a;
    /**
     * IDs of the ID-value pairs inside the APK Signing Block; the pair loop returns a v3 or v3.1
     * certificate at once but only remembers a v2 one.
     */
    private static final int APK_SIG_SCHEME_V3_ID = 0xf05368c0;
    private static final int APK_SIG_SCHEME_V31_ID = 0x1b93ad61;
    /**
     * Sixteen-byte magic that ends the signing block; matchMagic compares it at offset 8 of the
     * 24-byte footer, right after the 8-byte block size.
     */
    private static final byte[] APK_SIG_BLOCK_MAGIC = {
        'A', 'P', 'K', ' ', 'S', 'i', 'g', ' ',
        'B', 'l', 'o', 'c', 'k', ' ', '4', '2'
    };
    /**
     * Little-endian record signatures searched for in the file tail: end of central directory,
     * Zip64 end of central directory, and the Zip64 locator that points to the latter.
     */
    private static final int SIG_EOCD = 0x06054b50;
    private static final int SIG_ZIP64_EOCD = 0x06064b50;
    private static final int SIG_ZIP64_LOC = 0x07064b50;

    public BelvoVexPlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "BelvoVex";
    }

    // ========================= 对外 API =========================

    @UsedByGodot
    public String getAppSignature() {
        // Unlike getAppSignatureFromFile, the certificate here comes from PackageManager rather
        // than the APK bytes, and only the first of several signers is hashed.
        try {
            Context context = getActivity();
            if (context == null) {
                logW("Activity is null, cannot get app signature");
                return "";
            }

            PackageManager packageManager = context.getPackageManager();
            String pkgName = context.getPackageName();
            Signature[] signatures = getSignatures(packageManager, pkgName);

            // Null arrives when signingInfo is missing on API 28 and later; an empty array is
            // handled the same way and yields an empty string.
            if (signatures == null || signatures.length == 0) {
                logW("No signing certificates found for " + pkgName);
                return "";
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] sha256HashBytes = digest.digest(signatures[0].toByteArray());
            return bytesToHexString(sha256HashBytes);

        } catch (PackageManager.NameNotFoundException e) {
            logE("Package not found", e);
        } catch (NoSuchAlgorithmException e) {
            logE("SHA-256 algorithm not available", e);
        } catch (Exception e) {
            logE("Unexpected error getting app signature", e);
        }
        return "";
    }

    @UsedByGodot
    public String getAppSignatureFromFile() {
        // Hashes a certificate parsed from the APK at sourceDir, so the result reflects the file
        // on disk rather than what PackageManager reports.
        try {
            Context context = getActivity();
            if (context == null) {
                logW("Activity is null, cannot read APK file");
                return "";
            }

            String apkPath = context.getApplicationInfo().sourceDir;
            if (apkPath == null || apkPath.isEmpty()) {
                logW("sourceDir is empty");
                return "";
            }

            // Null or empty means no signing-block signer or v1 PKCS#7 certificate was found, or
            // parsing threw.
            byte[] certBytes = extractSigningCertificate(apkPath);
            if (certBytes == null || certBytes.length == 0) {
                logW("Could not extract signing certificate from APK file");
                return "";
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] sha256HashBytes = digest.digest(certBytes);
            return bytesToHexString(sha256HashBytes);

        } catch (NoSuchAlgorithmException e) {
            logE("SHA-256 algorithm not available", e);
        } catch (Exception e) {
            logE("Failed to read signature from APK file", e);
        }
        return "";
    }

    @UsedByGodot
    public boolean verifyAppSignature(String expectedSignatureSHA256) {
        // An unset expectation never matches, so two empty strings cannot compare equal.
        if (expectedSignatureSHA256 == null || expectedSignatureSHA256.isEmpty()) {
            return false;
        }
        String actualSignature = getAppSignatureFromFile();
        if (actualSignature.isEmpty()) {
            return false;
        }
        // Accepts keytool-style input such as AB:CD or dash-separated hex; separators are removed
        // anywhere and the comparison ignores case, so ab:cd matches the ABCD this class produces.
        String normalizedExpected = expectedSignatureSHA256
                .replace(":", "")
                .replace("-", "")
                .trim();
        return actualSignature.equalsIgnoreCase(normalizedExpected);
    }

    // ========================= APK 签名解析 =========================

    private static byte[] extractSigningCertificate(String apkPath) {
        // Returns the DER certificate bytes or null; any IOException or out-of-range index is
        // logged by the outer catch and turned into null.
        try {
            File file = new File(apkPath);
            long fileLen = file.length();
            if (fileLen == 0) {
                return null;
            }

            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // 1. 使用 Zip64 安全查找 EOCD
                int eocdSize = 22;
                // An EOCD record is 22 bytes plus a comment of up to 65535 bytes, so it must start
                // within the last 65557 bytes; a smaller file is read whole.
                int maxComment = 65535;
                int maxSearch = (int) Math.min(fileLen, eocdSize + maxComment);
                byte[] tail = new byte[maxSearch];
                raf.seek(fileLen - tail.length);
                raf.readFully(tail);

                // Scanning from the end picks the last occurrence of the signature bytes in the
                // tail.
                int eocdIdx = findSignatureLast(tail, SIG_EOCD);
                if (eocdIdx < 0) {
                    return null;
                }

                // Offset 16 of the EOCD holds the 32-bit central directory start, read unsigned so
                // values above 2^31 stay positive.
                long centralDirOffset = readLe32u(tail, eocdIdx + 16);

                // The Zip64 locator's offset 8 holds the position of the 56-byte Zip64 EOCD
                // record, whose offset 48 gives the 64-bit central directory offset; that offset
                // replaces the 32-bit one only if the record's signature matches.
                int zip64LocIdx = findSignatureLast(tail, SIG_ZIP64_LOC);
                if (zip64LocIdx >= 0) {
                    long zip64EocdOff = readLe64(tail, zip64LocIdx + 8);
                    if (zip64EocdOff >= 0 && zip64EocdOff + 56 <= fileLen) {
                        byte[] z64 = new byte[56];
                        raf.seek(zip64EocdOff);
                        raf.readFully(z64);
                        if (readLe32(z64, 0) == SIG_ZIP64_EOCD) {
                            centralDirOffset = readLe64(z64, 48);
                        }
                    }
                }

                // At least 24 bytes must precede the central directory to hold the signing block
                // footer read next.
                if (centralDirOffset < 24 || centralDirOffset > fileLen) {
                    return null;
                }

                // 2. 读取签名块尾部（偏移 8 起为 16 字节 magic）
                byte[] footer = new byte[24];
                // The footer is the 8-byte block size followed by the magic, and ends exactly
                // where the central directory begins.
                raf.seek(centralDirOffset - 24);
                raf.readFully(footer);
                if (!matchMagic(footer, 8)) {
                    // No APK Signing Block: the APK is signed with v1 only, if at all.
                    return extractCertFromV1(apkPath);
                }

                // The size field excludes the block's leading 8-byte size copy; e.g. size 4088
                // with the directory at 100000 gives a start of 95904 and a length of 4096.
                long sizeInFooter = readLe64(footer, 0);
                long blockStart = centralDirOffset - sizeInFooter - 8;
                // Keeps the start inside the file and strictly before the central directory.
                if (blockStart < 0 || blockStart >= centralDirOffset) {
                    return null;
                }

                // 3. 读取整个签名块
                long blockLen = centralDirOffset - blockStart;
                // Caps the read at 64 MiB so a corrupt size cannot force a huge allocation; the
                // int cast below relies on this bound.
                if (blockLen > 64 * 1024 * 1024) {
                    return null; // 防护过大
                }
                byte[] data = new byte[(int) blockLen];
                raf.seek(blockStart);
                raf.readFully(data);

                // 4. 校验块头
                if (readLe64(data, 0) != sizeInFooter) {
                    // The block's leading size copy must equal the footer's copy, otherwise the
                    // bytes are not treated as a signing block.
                    return null;
                }

                // 5. 遍历 ID-value 对，优先 v3，其次 v2；否则走 v1
                long pos = 8;
                // Pairs lie between the leading 8-byte size and the 24-byte footer; each pair is
                // an 8-byte length, a 4-byte ID, and a value whose length is that length minus 4.
                long payloadEnd = blockLen - 24;
                byte[] v2Cert = null;
                while (pos < payloadEnd) {
                    long pairLen = readLe64(data, (int) pos);
                    pos += 8;
                    int id = readLe32(data, (int) pos);
                    pos += 4;

                    int valueLen = (int) (pairLen - 4);
                    int valueOff = (int) pos;

                    // A parsed v3 or v3.1 certificate ends the search at once, so it wins even
                    // when a v2 pair came earlier; only the first usable v2 certificate is kept.
                    if (id == APK_SIG_SCHEME_V3_ID || id == APK_SIG_SCHEME_V31_ID) {
                        byte[] cert = parseFirstCertFromSchemeValue(data, valueOff, valueLen);
                        if (cert != null) {
                            return cert;
                        }
                    } else if (id == APK_SIG_SCHEME_V2_ID && v2Cert == null) {
                        byte[] cert = parseFirstCertFromSchemeValue(data, valueOff, valueLen);
                        if (cert != null) {
                            v2Cert = cert;
                        }
                    }

                    // Adding the value length to the 12 header bytes already consumed lands on the
                    // next pair's length field.
                    pos += pairLen - 4;
                }

                // 6. 尝试 v2 fallback
                if (v2Cert != null) {
                    // Reached when no v3 signer was parsed; v2 is used before falling back to
                    // META-INF.
                    return v2Cert;
                }

                // 7. 回退到 v1 (META-INF)
                return extractCertFromV1(apkPath);
            }
        } catch (Exception e) {
            logE("extractSigningCertificate failed", e);
            return null;
        }
    }

    // ---- 解析 v2/v3 signer value：从 signers 链中提取第一个 X.509 证书 ----
    private static byte[] parseFirstCertFromSchemeValue(byte[] b, int off, int len) {
        // Each level starts with a 4-byte little-endian length. The walk goes through the signer
        // sequence, the first signer, its signed data, the skipped digests and the certificate
        // list to the first certificate, checking that each length fits inside its parent.
        int p = off;
        int end = off + len;
        try {
            // sequence(length-prefixed) of signer
            int lenSigners = readLe32(b, p); p += 4;
            if (lenSigners <= 0 || p + lenSigners > end) return null;

            // length-prefixed signer
            int lenSigner = readLe32(b, p); p += 4;
            int signerEnd = p + lenSigner;
            if (lenSigner <= 0 || signerEnd > end) return null;

            // signed data
            int lenSignedData = readLe32(b, p); p += 4;
            int signedDataEnd = p + lenSignedData;
            if (lenSignedData <= 0 || signedDataEnd > signerEnd) return null;

            // digests (we skip)
            int lenDigests = readLe32(b, p); p += 4;
            // The digests field is skipped whole, and only its end is checked against the signed
            // data.
            p += lenDigests;
            if (p > signedDataEnd) return null;

            // certificates
            int lenCerts = readLe32(b, p); p += 4;
            int certsEnd = p + lenCerts;
            if (lenCerts <= 0 || certsEnd > signedDataEnd) return null;

            int lenCert = readLe32(b, p); p += 4;
            if (lenCert <= 0 || p + lenCert > certsEnd) return null;

            // Copies only the DER certificate, without its 4-byte length prefix.
            return Arrays.copyOfRange(b, p, p + lenCert);
        } catch (Exception e) {
            // Any index running past the array ends in null rather than propagating.
            return null;
        }
    }

    // ---- v1 fallback: 从 META-INF/ 的 PKCS#7 中提取第一个证书 ----
    private static byte[] extractCertFromV1(String apkPath) {
        // Tries each META-INF entry ending in .RSA, .DSA or .EC in ZIP order and returns the first
        // whose PKCS#7 yields a certificate; suffixes are matched case-sensitively.
        try (ZipFile zf = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                if (name.startsWith("META-INF/") &&
                        (name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                    try (InputStream is = zf.getInputStream(e)) {
                        byte[] pkcs7 = readAll(is);
                        byte[] cert = findFirstCertInPkcs7(pkcs7);
                        if (cert != null) return cert;
                    }
                }
            }
            return null;
        } catch (Exception ex) {
            logE("extractCertFromV1 failed", ex);
            return null;
        }
    }

    // ---- 极简：在 PKCS#7 中查找第一个证书（取 [0] 标签内的第一个 SEQUENCE） ----
    private static byte[] findFirstCertInPkcs7(byte[] d) {
        try {
            // 简单 DER 扫描：寻找 SignedData.certificates [0] IMPLICIT
            // 这个实现足够干净但非完整 ASN.1；若无证书则返回 null
            // ContentInfo is a SEQUENCE of the content type OID and an explicit [0] holding the
            // SignedData SEQUENCE, among whose elements the certificates [0] is searched.
            int[] contentInfo = readTlvHeader(d, 0);
            // The end of the first element inside ContentInfo is the end of the content type OID,
            // where the explicit [0] begins.
            int contentTypeEnd = readTlvHeader(d, contentInfo[1])[2];
            // Enters the explicit [0] wrapper, then reads the header of the SignedData SEQUENCE
            // inside it, whose content searchCert scans.
            int[] signedData = readTlvHeader(d, readTlvHeader(d, contentTypeEnd)[1]);
            return searchCert(d, signedData[1], signedData[2]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks sibling TLVs between off and end, entering only tag 0xA0 elements and returning the
     * first SEQUENCE inside one; version, digest algorithms and other elements are stepped over by
     * their length.
     */
    private static byte[] searchCert(byte[] d, int off, int end) {
        while (off < end) {
            int tag = d[off] & 0xff;
            int[] tl = readTlvHeader(d, off);
            int cOff = tl[1], cEnd = tl[2];
            if (tag == 0xa0) { // context-specific [0] = certificates implicit
                // 跳过一层 IMPLICIT，里面是 Certificates 的 SEQUENCE
                // 实际上 certificates [0] 里面直接就是多个 Certificate 的 SEQUENCE
                // 所以直接从 cOff 开始读取第一个 SEQUENCE 即可
                byte[] cert = firstSequence(d, cOff, cEnd);
                if (cert != null) return cert;
            }
            off = cEnd;
        }
        return null;
    }

    /**
     * Returns the whole first SEQUENCE (tag 0x30) with its header, because the fingerprint covers
     * the certificate's full DER encoding; other tags are skipped.
     */
    private static byte[] firstSequence(byte[] d, int off, int end) {
        while (off < end) {
            int tag = d[off] & 0xff;
            int[] tl = readTlvHeader(d, off);
            if (tag == 0x30) {
                return Arrays.copyOfRange(d, off, tl[2]);
            }
            off = tl[2];
        }
        return null;
    }

    // 仅支持短格式及 1~3 字节长格式长度；其他情况视为空内容
    private static int[] readTlvHeader(byte[] d, int off) {
        // Returns {tag, content start, content end}; e.g. bytes 30 82 01 0A at offset 0 give
        // {0x30, 4, 270}.
        int tag = d[off] & 0xff;
        int len = d[off + 1] & 0xff;
        int p;
        if (len < 0x80) {
            p = off + 2;
        } else if (len == 0x81) {
            len = d[off + 2] & 0xff;
            p = off + 3;
        } else if (len == 0x82) {
            len = ((d[off + 2] & 0xff) << 8) | (d[off + 3] & 0xff);
            p = off + 4;
        } else if (len == 0x83) {
            len = ((d[off + 2] & 0xff) << 16) | ((d[off + 3] & 0xff) << 8) | (d[off + 4] & 0xff);
            p = off + 5;
        } else {
            // Callers then advance only past the two header bytes.
            return new int[]{tag, off + 2, off + 2};
        }
        return new int[]{tag, p, p + len};
    }

    private static byte[] readAll(InputStream is) throws Exception {
        // Copies the whole stream into memory in 8 KiB chunks.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    // ========================= 通用工具 =========================

    private Signature[] getSignatures(PackageManager pm, String pkgName)
            throws PackageManager.NameNotFoundException {
        // API 28 and later read signingInfo through GET_SIGNING_CERTIFICATES; older releases use
        // the deprecated GET_SIGNATURES flag and its signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName,
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (packageInfo.signingInfo != null) {
                return packageInfo.signingInfo.getApkContentsSigners();
            }
            return null;
        } else {
            @SuppressWarnings("deprecation")
            PackageInfo packageInfo = pm.getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
            return packageInfo.signatures;
        }
    }

    /**
     * Compares the four bytes at each position with sig in little-endian order, starting at length
     * minus 4 so i+3 stays in range, and returns the highest match or -1; a buffer shorter than 4
     * bytes returns -1 at once.
     */
    private static int findSignatureLast(byte[] buf, int sig) {
        for (int i = buf.length - 4; i >= 0; i--) {
            if ((buf[i] & 0xff) == (sig & 0xff)
                    && (buf[i + 1] & 0xff) == ((sig >> 8) & 0xff)
                    && (buf[i + 2] & 0xff) == ((sig >> 16) & 0xff)
                    && (buf[i + 3] & 0xff) == ((sig >> 24) & 0xff)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matchMagic(byte[] b, int off) {
        for (int i = 0; i < APK_SIG_BLOCK_MAGIC.length; i++) {
            if (b[off + i] != APK_SIG_BLOCK_MAGIC[i]) return false;
        }
        return true;
    }

    /**
     * Assembles four little-endian bytes into a signed int, so a value with the top bit set comes
     * out negative.
     */
    private static int readLe32(byte[] b, int off) {
        return (b[off] & 0xff)
                | ((b[off + 1] & 0xff) << 8)
                | ((b[off + 2] & 0xff) << 16)
                | ((b[off + 3] & 0xff) << 24);
    }

    /**
     * E.g. bytes 00 00 00 80 give 2147483648 here but -2147483648 from readLe32.
     */
    private static long readLe32u(byte[] b, int off) {
        return (long) (b[off] & 0xff)
                | ((long) (b[off + 1] & 0xff) << 8)
                | ((long) (b[off + 2] & 0xff) << 16)
                | ((long) (b[off + 3] & 0xff) << 24);
        // Note: Java int is signed; we return long to avoid negative on unsigned fields.
    }

    /**
     * Assembles eight little-endian bytes, e.g. 10 00 00 00 00 00 00 00 gives 16; a top byte of
     * 0x80 or more yields a negative long.
     */
    private static long readLe64(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v |= (long) (b[off + i] & 0xff) << (i * 8);
        }
        return v;
    }

    private static String bytesToHexString(byte[] bytes) {
        // Two uppercase digits per byte, so a 32-byte SHA-256 digest becomes 64 characters; e.g.
        // byte -1 becomes FF.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Logs only when this library's BuildConfig.DEBUG is true; otherwise failures show up solely
     * as empty or false results.
     */
    private static void logW(String msg) {
        if (BuildConfig.DEBUG) {
            Log.w(TAG, msg);
        }
    }

    private static void logE(String msg, Throwable e) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, msg, e);
        }
    }
}
