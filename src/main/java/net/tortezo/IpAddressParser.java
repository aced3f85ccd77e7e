/*
 * Parses textual IPv4 and IPv6 addresses into byte arrays in network order, returning null for
 * malformed input, and the is* methods reduce that to a yes/no check. parseIpv6 handles hex
 * groups, a single "::" compression, an ignored "%zone" suffix and a trailing dotted IPv4 part,
 * which it hands to parseIpv4. An IPv6 result in the ::ffff:a.b.c.d form is collapsed to its
 * 4-byte IPv4 array, so callers tell the family by the array length.
 */
package net.tortezo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IpAddressParser {
    /** Retrieve the IPv4 from the mapped version of the IPv6 address, or null. */
    @Nullable
    private static byte[] extractIpv4FromMapped(@NonNull byte[] addr) {
        if (isIpv4Mapped(addr))  {
            byte[] ipv4Result = new byte[4];
            System.arraycopy(addr, 12, ipv4Result, 0, 4);
            return ipv4Result;
        }
        return null;
    }

    /** Checks if the given IPv6 address can be transformed to an IPv4 address. */
    private static boolean isIpv4Mapped(@NonNull byte[] addr) {
        if (addr.length < 16) {
            return false;
        }
        // IPv4-mapped IPv6 addresses are 0000:0000:0000:0000:0000:FFFF:IPv4
        return addr[0] == 0
                && addr[1] == 0
                && addr[2] == 0
                && addr[3] == 0
                && addr[4] == 0
                && addr[5] == 0
                && addr[6] == 0
                && addr[7] == 0
                && addr[8] == 0
                && addr[9] == 0
                && addr[10] == (byte) 0xff
                && addr[11] == (byte) 0xff;
    }

    /** Parse a IPv4 address from its String form */
    @Nullable
    public static byte[] parseIpv4(@NonNull String strIp) {
        long ipv4 = 0;  // Use a long so we can tell overflows and underflows.
        byte[] ip = new byte[4];
        int length = strIp.length();
        if (length == 0 || length > 15) {  // Max IP length
            return null;
        }

        int currentIndex = 0;
        // Despite its name, octetHasData is true while the current part has no digits yet, which
        // is how empty parts are caught.
        boolean octetHasData = true;
        int currentOctet = 0;

        while (currentIndex < length) {
            char c = strIp.charAt(currentIndex++);

            if (c == '.') {
                // Rejects an empty part (as in "1..2" or a leading dot), a part over 255, or a
                // fourth dot.
                if (octetHasData || ipv4 < 0 || ipv4 > 0xFFL || currentOctet == 3) {
                    return null;
                }
                ip[currentOctet] = (byte) (ipv4 & 0x0FF);

                // Reset ipv4 to a) check for empty octets, and b) check for digits
                // that make the octet value 256 or more.
                ipv4 = 0;
                currentOctet++;
                octetHasData = true;
            } else {
                // Character.digit also accepts decimal digits from other Unicode scripts, not only
                // '0' to '9'.
                int digit = Character.digit(c, 10);
                if (digit < 0) {
                    return null;
                }
                ipv4 = (ipv4 * 10) + digit;
                octetHasData = false;
            }
        }

        // The last part may fill every byte not yet written: after 3 dots it must be below 256,
        // after 2 below 65536, and with no dot below 2^32. A trailing dot fails here because that
        // part has no digits.
        if (octetHasData || ipv4 < 0 || ipv4 >= (1L << ((4 - currentOctet) * 8))) {
            return null;
        }
        switch (currentOctet) {
            case 0:
                ip[0] = (byte) ((ipv4 >> 24) & 0x0FF);
            case 1:
                ip[1] = (byte) ((ipv4 >> 16) & 0x0FF);
            case 2:
                ip[2] = (byte) ((ipv4 >> 8) & 0x0FF);
            case 3:
                ip[3] = (byte) ((ipv4 >> 0) & 0x0FF);
        }
        return ip;
    }

    /** Parse a IPv6 address from its String form */
    @Nullable
    public static byte[] parseIpv6(@NonNull String strIp) {
        // Also guarantees ipArray[1] exists for the leading-colon check below.
        if (strIp.length() < 2) {
            return null;
        }
        char [] ipArray= strIp.toCharArray();
        byte[] ipv6Array = new byte[16];

        int length = ipArray.length;

        // Only the first '%' counts; everything from it on is skipped, and a '%' as the last
        // character is rejected.
        int zoneIndex = strIp.indexOf("%");
        if (zoneIndex == length - 1) {
            return null;
        }
        if (zoneIndex != -1) {
            length = zoneIndex;  // We only care about the IP.
        }

        int currentIndex;
        // A leading ':' is only legal as part of a leading "::"
        if (ipArray[0] == ':') {
            if (ipArray[1] != ':') {
                return null;
            }
            // Starting at the second colon lets the normal compression branch see a ':' with no
            // pending digits.
            currentIndex = 1;
        } else {
            currentIndex = 0;
        }

        // Index in strIp where the current block starts
        int blockStart = currentIndex;
        // t holds the current hex group, inBlock says whether it has digits, compressIndex is the
        // byte offset where "::" appeared, and blockIndex is the next byte to fill.
        int t = 0;
        boolean inBlock = false;
        int compressIndex = -1;
        int blockIndex = 0;

        while (currentIndex < length) {
            char c = ipArray[currentIndex++];

            int a = Character.digit(c, 16);
            if (a != -1) {
                t = (t << 4) | a;
                // Rejects a group whose value exceeds 0xffff, e.g. "10000".
                if (t > 0xffff) {
                    return null;
                }
                inBlock = true;
                continue;
            }
            if (c == ':') {
                // A colon with no pending digits marks the "::" position; a second "::" in one
                // address is rejected.
                if (!inBlock) {
                    // Compression
                    if (compressIndex != -1) {
                        // Two compress
                        return null;
                    }
                    blockStart = currentIndex;
                    compressIndex = blockIndex;
                    continue;
                }

                // A single trailing colon, as in "1:2:", is rejected.
                if (currentIndex == length) {
                    return null;
                }
                // A ninth group would overrun the 16 bytes.
                if (blockIndex + 2 > 16) {
                    return null;
                }
                ipv6Array[blockIndex++] = (byte) ((t >> 8) & 0xff);
                ipv6Array[blockIndex++] = (byte) (t & 0xff);
                // blockStart lets a dotted tail be reread from the start of its group.
                blockStart = currentIndex;
                inBlock = false;
                t = 0;
                continue;
            }
            // The digits already folded into t as hex are discarded; the dotted tail from
            // blockStart is reparsed as IPv4 and must have exactly three dots, so shorthand such
            // as "1.2" is refused here, and it must fit in the last 4 free bytes.
            if (c == '.') {
                if (blockIndex + 4 > 16) {
                    return null;
                }
                String ipv4Substring = strIp.substring(blockStart, length);
                int dots = 0;
                for (int i = ipv4Substring.indexOf('.'); i != -1; i = ipv4Substring.indexOf('.', i + 1)) {
                    dots++;
                }
                if (dots != 3) {
                    return null;
                }
                byte[] ipv4Addr = parseIpv4(ipv4Substring);
                if (ipv4Addr == null) {
                    return null;
                }
                for (byte x : ipv4Addr) {
                    ipv6Array[blockIndex++] = x;
                }
                inBlock = false;
                break;
            }

            return null;
        }  // end while

        if (inBlock) {
            if (blockIndex + 2 > 16) {
                return null;
            }
            ipv6Array[blockIndex++] = (byte) ((t >> 8) & 0xff);
            ipv6Array[blockIndex++] = (byte) (t & 0xff);
        }

        if (compressIndex != -1) {  // A IP compress exists
            // The bytes written after "::" are moved to the end of the array: "1::2" first gives
            // 00 01 00 02 with compressIndex 2, then the last two bytes move to positions 14 and
            // 15, leaving zeros between.
            int shiftBlockSize = blockIndex - compressIndex;
            // "::" must stand for at least one group, so eight explicit groups plus "::" are
            // refused.
            if (blockIndex == 16) {
                return null;
            }

            for (int i = 1; i <= shiftBlockSize; i++) {
                ipv6Array[16 - i] = ipv6Array[compressIndex + shiftBlockSize - i];
                ipv6Array[compressIndex + shiftBlockSize - i] = 0;
            }
            blockIndex = 16;
        }
        // Without compression, exactly eight groups (or six plus a dotted IPv4) are required.
        if (blockIndex != 16) {
            return null;
        }

        byte[] ipv4 = extractIpv4FromMapped(ipv6Array);
        if (ipv4 != null) {
            return ipv4;
        }
        return ipv6Array;
    }

    public static boolean isIpv4(@Nullable String strIp) {
        return strIp != null && (null != parseIpv4(strIp));
    }

    public static boolean isIpv6(@Nullable String strIp) {
        return strIp != null && (null != parseIpv6(strIp));
    }

    /** Check if {@link String} can be parsed as an IPv4 or IPv6 address */
    public static boolean isIpAddress(@Nullable String ip) {
        // An IPv4-mapped IPv6 string fails parseIpv4 but still passes here through isIpv6.
        return isIpv4(ip) || isIpv6(ip);
    }

}
