/*
 * Draws text with bitmap fonts whose glyphs are rectangles cut from atlas images, with one set of
 * metrics per font slot. load first calls selectLocaleFont to fix the letter code ranges for the
 * current language, then reads the images and per-slot metrics from the stream; drawing needs both
 * load and the public graphics target. drawString and drawWave copy text into a shared char buffer
 * and hand it to drawChars, which maps each char to a glyph row, draws it and may draw an accent
 * mark over it. stringWidth and charWidth repeat the row lookup to measure text without drawing.
 * All state is static and shared by every caller.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// FontRenderer.java — bitmap font renderer: glyph atlas loading, special character mapping,
// locale switching, wave text and per-char drawing.
public final class FontRenderer {

    // --- target graphics & atlas ---
    public static Graphics graphics;
    private static int imageCount;
    private static Image[] glyphImages;
    /**
     * Number of consecutive slots, starting at a slot, that one GMIDlet.readImages call filled;
     * load steps through the images by it and later copies that slot's metrics into the following
     * slots.
     */
    private static byte[] frameCounts;

    // --- Unicode ranges for uppercase/lowercase ---
    private static int upperStart = 65;
    private static int upperEnd = 90;
    private static int lowerStart = 97;
    private static int lowerEnd = 122;
    /**
     * Spans are end minus start, one less than the letter count: for Latin both are 25, so
     * alphabetSpan is 50 and special rows start at 52 in fonts that are not accent fonts.
     */
    private static int upperSpan = upperEnd - upperStart;
    private static int lowerSpan = lowerEnd - lowerStart;
    private static int alphabetSpan = upperSpan + lowerSpan;

    // --- special char mapping ---
    private static String specialChars;
    /**
     * specialChars[k] is replaced by specialMapped[k] before lookup, and specialKerning[k] selects
     * the accent mark drawn over the result, 0 meaning none.
     */
    private static String specialMapped;
    private static byte[] specialKerning;
    /**
     * Per slot, the extra characters whose glyph rows follow the letter rows, in row order.
     */
    private static String[] glyphCharSets;

    // --- glyph metrics arrays ---
    private static byte[] extraAdvances;
    private static byte[] advances;
    /**
     * Horizontal shift of accent marks.
     */
    private static byte[] leftBearings;
    /**
     * Vertical shift of marks drawn over lowercase letters.
     */
    private static byte[] rightBearings;
    /**
     * Vertical shift of marks over other glyphs, also added in TOP and VCENTER alignment.
     */
    private static byte[] verticalOffsets;

    // --- inline glyph data & flags ---
    private static byte[][] glyphData;
    /**
     * Five bytes per glyph row: atlas x, atlas y (both read unsigned), width, height and vertical
     * offset; the last ten rows hold accent marks.
     */
    private static boolean[] accentMode;
    /**
     * True for fonts with capital letters only: lowercase input is folded to upper case and
     * special rows start right after the capitals.
     */
    private static boolean[] boldFlags;
    private static byte[] spaceWidths;
    private static byte[] letterSpacing;

    // --- current font path ---
    public static String currentFontPath;
    /**
     * Scratch buffer shared by drawString and drawWave; each call overwrites it.
     */
    private static char[] charBuffer = new char[64];

    // select font resource and alphabet ranges for the current language; returns true if the font changed
    public static boolean selectLocaleFont() {
        String locale = GameCanvasBase.langCodes[GameCanvasBase.localeIndex].toLowerCase();
        String resourcePath;
        // Greek and Cyrillic capitals and small letters lie 32 code points apart, as Latin ones
        // do, which toAlternateCase relies on.
        if (locale.equals("el")) {
            resourcePath = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (locale.equals("ru")) {
            resourcePath = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            resourcePath = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        upperSpan = upperEnd - upperStart;
        lowerSpan = lowerEnd - lowerStart;
        alphabetSpan = upperSpan + lowerSpan;
        // On the first call currentFontPath is null, so this is true; on a change the old images
        // are dropped and the caller must load the new font.
        boolean changed = !resourcePath.equals(currentFontPath);
        if (changed && glyphImages != null && glyphImages.length > 0) {
            for (int i = glyphImages.length - 1; i > -1; i--) {
                glyphImages[i] = null;
            }
        }
        currentFontPath = resourcePath;
        return changed;
    }

    // deserialize bitmap atlas, char set, extended glyph data from stream
    public static void load(DataInputStream stream) throws IOException {
        // Sets the letter ranges so they match the font being read.
        selectLocaleFont();

        imageCount = stream.readShort();
        glyphImages = new Image[imageCount];
        frameCounts = new byte[imageCount];
        // readImages sets frameCounts[i] for the slot at i, so one call may fill several slots and
        // i jumps past all of them.
        for (int i = 0; i < imageCount; i += frameCounts[i]) {
            GMIDlet.readImages(stream, glyphImages, frameCounts, i, -1);
        }

        specialChars = stream.readUTF();
        specialMapped = stream.readUTF();
        specialKerning = new byte[stream.readShort()];
        if (specialKerning.length > 0) {
            stream.readFully(specialKerning, 0, specialKerning.length);
        }

        // Read and discarded so the stream stays aligned with the following data.
        stream.readShort();
        glyphCharSets = new String[imageCount];
        advances = new byte[imageCount];
        extraAdvances = new byte[imageCount];
        leftBearings = new byte[imageCount];
        rightBearings = new byte[imageCount];
        verticalOffsets = new byte[imageCount];
        accentMode = new boolean[imageCount];
        boldFlags = new boolean[imageCount];
        glyphData = new byte[imageCount][];
        letterSpacing = new byte[imageCount];
        spaceWidths = new byte[imageCount];

        stream.readShort();
        for (int i = 0; i < imageCount; i++) {
            int copies = frameCounts[i];
            glyphCharSets[i] = stream.readUTF();
            accentMode[i] = false;
            glyphData[i] = null;
            letterSpacing[i] = 0;

            // A tagged property list: each tag byte is followed by its value, and unknown tags
            // read no value.
            int count = stream.readShort();
            while (--count >= 0) {
                switch (stream.readByte()) {
                    case 0:
                        accentMode[i] = stream.readBoolean();
                        break;
                    case 1:
                        short len = stream.readShort();
                        glyphData[i] = new byte[len];
                        if (len > 0) {
                            stream.readFully(glyphData[i]);
                        }
                        // Advance becomes height plus offset of row 0, e.g. 12 + 2 = 14; whichever
                        // of tags 1 and 4 comes later wins.
                        advances[i] = (byte) (glyphData[i][3] + glyphData[i][4]);
                        break;
                    case 2:
                        letterSpacing[i] = stream.readByte();
                        break;
                    case 3:
                        verticalOffsets[i] = stream.readByte();
                        break;
                    case 4:
                        advances[i] = stream.readByte();
                        break;
                    case 5:
                        leftBearings[i] = stream.readByte();
                        break;
                    case 6:
                        rightBearings[i] = stream.readByte();
                        break;
                    case 7:
                        boldFlags[i] = stream.readByte() != 0;
                        break;
                    case 8:
                        spaceWidths[i] = stream.readByte();
                        break;
                }
            }

            // A zero or negative width falls back to the width of row 0, which needs tag 1 to have
            // been read.
            if (spaceWidths[i] <= 0) {
                spaceWidths[i] = glyphData[i][2];
            }

            // Slots sharing slot i's image get the same metrics; i is advanced here so the outer
            // loop skips them, e.g. frameCounts[i] = 3 fills i+1 and i+2.
            for (; copies > 1; copies--) {
                i++;
                glyphCharSets[i] = glyphCharSets[i - 1];
                advances[i] = advances[i - 1];
                extraAdvances[i] = extraAdvances[i - 1];
                accentMode[i] = accentMode[i - 1];
                glyphData[i] = glyphData[i - 1];
                letterSpacing[i] = letterSpacing[i - 1];
                spaceWidths[i] = spaceWidths[i - 1];
                leftBearings[i] = leftBearings[i - 1];
                rightBearings[i] = rightBearings[i - 1];
                verticalOffsets[i] = verticalOffsets[i - 1];
                boldFlags[i] = boldFlags[i - 1];
            }
        }
    }

    // core glyph drawing loop — handles special mapping, accent marks, alignment
    private static int drawChars(int fontId, char[] text, int offset, int count, int x, int y, int flags) {
        // Draws nothing and returns 0 when no font is loaded or the slot is out of range.
        if (glyphData == null || fontId >= glyphData.length) {
            return 0;
        }

        Image image = glyphImages[fontId];
        byte leftBearing = leftBearings[fontId];
        byte rightBearing = rightBearings[fontId];
        byte verticalOffset = verticalOffsets[fontId];
        boolean accent = accentMode[fontId];
        int rowCount = glyphData[fontId].length / 5;

        // horizontal / vertical alignment
        if ((flags & 8) != 0) {
            x -= charsWidth(fontId, text, 0, count);
        } else if ((flags & 1) != 0) {
            x -= charsWidth(fontId, text, 0, count) >> 1;
        }
        int startX = x;
        // BOTTOM (32) lifts by the advance, VCENTER (2) by half of it; VCENTER and TOP (16) then
        // add the last row's height plus verticalOffset, e.g. advance 14, height 3, offset 1 under
        // VCENTER gives y - 7 + 4.
        if ((flags & 0x20) != 0) {
            y -= advances[fontId];
        } else if ((flags & 2) != 0) {
            y -= advances[fontId] >> 1;
            y += glyphData[fontId][(rowCount - 10 + 9) * 5 + 3] + verticalOffset;
        } else if ((flags & 0x10) != 0) {
            y += glyphData[fontId][(rowCount - 10 + 9) * 5 + 3] + verticalOffset;
        }

        int glyphIndex = 0;
        byte kerning = 0;
        int spaceW = spaceWidths[fontId];
        byte spacing = letterSpacing[fontId];
        // Special rows follow both letter blocks; in accent fonts only the capital block precedes
        // them.
        int specialBase = alphabetSpan + 2;
        if (accent) {
            specialBase = lowerSpan + 1;
        }

        int idx = offset;
        int end = offset + count;

        while (idx < end) {
            char ch = text[idx];
            boolean isUpper = false;
            boolean isLower = false;

            // fold letters to upper case for caps-only fonts and for Latin letters in a non-Latin font
            if (accent
                    && ((ch >= upperStart && ch <= upperEnd)
                    || (ch >= lowerStart && ch <= lowerEnd)
                    || (lowerStart != 97 && ch >= 97 && ch <= 122))) {
                // In the ru font, Latin 'b' (98) becomes 98 + 1040 - 1072 = 66, 'B', which lies
                // outside the Cyrillic range and so goes to the special and char set lookups.
                ch = toAlternateCase(ch);
            } else if (lowerStart != 97 && ch >= 97 && ch <= 122) {
                ch = toAlternateCase(ch);
            }

            isUpper = ch >= upperStart && ch <= upperEnd;
            // Lowercase rows exist only in fonts that are not accent fonts.
            isLower = (!isUpper && !accent) ? (ch >= lowerStart && ch <= lowerEnd) : false;
            kerning = 0;

            // special character lookup (accented chars, punctuation, etc.)
            if (!isUpper && !isLower) {
                int specialCount = specialChars.length();
                int specIdx = 0;
                while (specIdx < specialCount) {
                    if (specialChars.charAt(specIdx) == ch) {
                        ch = specialMapped.charAt(specIdx);
                        kerning = specialKerning[specIdx];
                        if (accent) {
                            ch = toAlternateCase(ch);
                        }
                        break;
                    }
                    specIdx++;
                }
                // Letter tests are redone so a mapped char that is a letter uses the letter rows.
                isUpper = ch >= upperStart && ch <= upperEnd;
                isLower = (!isUpper && !accent) ? (ch >= lowerStart && ch <= lowerEnd) : false;
            }

            if (isUpper) {
                // E.g. Latin 'C' (67) uses row 2; lowercase 'c' (99) below uses 99 - 97 + 25 + 1 =
                // 28.
                glyphIndex = ch - upperStart;
            } else if (isLower) {
                glyphIndex = ch - lowerStart + upperSpan + 1;
                // An 'i' with no mark gets code 10, which the mark step turns into the last of the
                // ten accent rows.
                if (ch == 105 && kerning == 0) {
                    kerning = 10;
                }
            } else {
                if (ch == 32 || ch == 160) {
                    // space: advance by space width plus letter spacing
                    x += spaceW + spacing;
                    idx++;
                    continue;
                }

                // If the char is not in the slot's char set, glyphIndex stays 0 and row 0 is
                // drawn.
                int charSetLen = glyphCharSets[fontId].length();
                glyphIndex = 0;
                char target = ch;
                // Accent fonts also match the capitals of ç, ą, ę and ł against the char set.
                if (accent) {
                    if (ch == 231) {
                        target = 199;
                    } else if (ch == 261) {
                        target = 260;
                    } else if (ch == 281) {
                        target = 280;
                    } else if (ch == 322) {
                        target = 321;
                    }
                }
                int searchIdx = 0;
                while (searchIdx < charSetLen) {
                    char segChar;
                    if ((segChar = glyphCharSets[fontId].charAt(searchIdx)) == ch
                            || (accent && segChar == target)) {
                        glyphIndex = searchIdx + specialBase;
                        break;
                    }
                    searchIdx++;
                }
            }

            int regionOff = glyphIndex * 5;
            int srcX = glyphData[fontId][regionOff++] & 255;
            int srcY = glyphData[fontId][regionOff++] & 255;
            byte srcW = glyphData[fontId][regionOff++];
            byte srcH = glyphData[fontId][regionOff++];
            byte baseline = glyphData[fontId][regionOff];
            // Anchor 20 is TOP|LEFT; the row's offset lowers the glyph from y.
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, 0, x, y + baseline, 20);

            // Codes 1 and 2 use accent row rowCount-9 and any code k above 2 uses row
            // rowCount-11+k; code 2 centres the mark over the glyph's right edge, the others over
            // its middle.
            if (kerning > 0) {
                int kernCenter = srcW >> 1;
                byte kernBaseline = baseline;
                if (kerning == 2) {
                    kernCenter += srcW >> 1;
                }
                if (kerning > 1) {
                    kerning--;
                }
                regionOff = (rowCount - 10 + kerning) * 5;
                int kSrcX = glyphData[fontId][regionOff++] & 255;
                int kSrcY = glyphData[fontId][regionOff++] & 255;
                byte kW = glyphData[fontId][regionOff++];
                byte kH = glyphData[fontId][regionOff];
                // E.g. code 3, srcW 10, kW 4, leftBearing 0: kernCenter 5, kerning becomes 2,
                // kOffset 5 - 2 = 3, drawn with anchor 17 (TOP|HCENTER) at x + 3.
                int kOffset = kernCenter + leftBearing;
                if (kerning == 1) {
                    kOffset += kW >> 1;
                } else if (kerning == 2) {
                    kOffset -= kW >> 1;
                }
                // Subtracting kH puts the mark's bottom at the glyph's offset plus rightBearing
                // for lowercase, or plus verticalOffset otherwise.
                int kBaseline = isLower ? kernBaseline + rightBearing : kernBaseline + verticalOffset;
                graphics.drawRegion(image, kSrcX, kSrcY, kW, kH, 0, x + kOffset, y + kBaseline - kH, 17);
            }

            // Spacing is added after every char, the last one included.
            x += srcW + spacing;
            idx++;
        }

        // Returns how far x moved, the drawn width.
        return Math.abs(startX - x);
    }

    public static int drawString(int fontId, String str, int x, int y, int flags) {
        int count = copyToCharBuffer(str);
        return drawChars(fontId, charBuffer, 0, count, x, y, flags);
    }

    // wave-animated text: each char is offset vertically along a sine wave
    public static int drawWave(int fontId, String str, int x, int y, int time, int colorIdx,
                               float phase) {
        int startX = x;
        int count = copyToCharBuffer(str);
        float elapsed = time / 1000.0F;
        // dx spreads π across the string; e.g. four chars, time 0, phase 1: char 2 gets 10 *
        // sin(π/2), 10 px down. An empty string draws nothing and returns 0.
        float dx = 3.1415927F / count;

        int i = 0;
        while (i < count) {
            int yOff = y + (int) (10.0 * Math.sin((elapsed + i * dx) * phase));
            // Each char is drawn alone at TOP|LEFT, and x moves by its returned width.
            int charW = drawChars(fontId, charBuffer, i, 1, x, yOff, 20);
            x += charW;
            i++;
        }
        return x - startX;
    }

    public static int stringWidth(int fontId, String str) {
        if (glyphData == null || fontId >= glyphData.length) {
            return -1;
        }
        int total = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            total += charWidth(fontId, str.charAt(i));
        }
        // Drops the spacing after the last char; returns -1 when no font is loaded.
        return total - letterSpacing[fontId];
    }

    private static int charsWidth(int fontId, char[] text, int offset, int count) {
        if (0 > text.length) {
            return 0;
        }
        int total = 0;
        // Sums count chars from text[0].
        for (int i = 0; i < count; i++) {
            total += charWidth(fontId, text[i]);
        }
        return total;
    }

    private static int charWidth(int fontId, char ch) {
        if (glyphData == null || fontId >= glyphData.length) {
            return -1;
        }
        int glyphIdx = 0;
        boolean accent = accentMode[fontId];
        boolean isUpper = ch >= upperStart && ch <= upperEnd;
        boolean isLower = (!isUpper && !accent) ? (ch >= lowerStart && ch <= lowerEnd) : false;

        // Unlike drawChars, mapping comes before case folding, and accent marks add no width.
        if (!isUpper && !isLower) {
            int specialCount = specialChars.length();
            int specIdx = 0;
            while (specIdx < specialCount) {
                if (specialChars.charAt(specIdx) == ch) {
                    ch = specialMapped.charAt(specIdx);
                    break;
                }
                specIdx++;
            }
        }

        if ((accent && ((ch >= upperStart && ch <= upperEnd)
                || (ch >= lowerStart && ch <= lowerEnd)))
                || (lowerStart != 97 && ch >= 97 && ch <= 122)) {
            ch = toAlternateCase(ch);
        }

        if (ch >= upperStart && ch <= upperEnd) {
            glyphIdx = ch - upperStart;
        } else if (ch >= lowerStart && ch <= lowerEnd) {
            glyphIdx = ch - lowerStart + upperSpan + 1;
            if (accent) {
                glyphIdx = glyphIdx - (upperSpan + 1);
            }
        } else if (ch == 32 || ch == 160) {
            return spaceWidths[fontId] + letterSpacing[fontId];
        } else {
            int charSetLen = glyphCharSets[fontId].length();
            int searchIdx = 0;
            while (searchIdx < charSetLen) {
                if (glyphCharSets[fontId].charAt(searchIdx) == ch) {
                    if (accent) {
                        // Both formulas give the first special row: upperSpan + 1 in accent fonts,
                        // alphabetSpan + 2 otherwise.
                        glyphIdx = searchIdx + alphabetSpan - lowerSpan + 1;
                    } else {
                        glyphIdx = searchIdx + alphabetSpan + 2;
                    }
                    break;
                }
                searchIdx++;
            }
        }

        // A char found nowhere measures as row 0 plus spacing.
        return glyphData[fontId][glyphIdx * 5 + 2] + letterSpacing[fontId];
    }

    // map a letter to upper case: upper case stays, final sigma becomes capital sigma
    private static char toAlternateCase(char ch) {
        if (ch >= upperStart && ch <= upperEnd) {
            return ch;
        }
        // Final sigma (962) has no capital of its own and maps to capital sigma (931).
        if (ch == 962) {
            return 931;
        }
        // E.g. Latin 'q' (113) gives 113 + 65 - 97 = 81, 'Q'.
        return (char) (ch + upperStart - lowerStart);
    }

    public static int getAdvance(int fontId) {
        // -1 before load has run or for an out-of-range slot.
        if (advances == null || fontId >= advances.length) {
            return -1;
        }
        return advances[fontId];
    }

    private static int copyToCharBuffer(String str) {
        int len = str.length();
        // The buffer only grows, so a long string keeps it large for later calls.
        if (charBuffer.length < len) {
            charBuffer = new char[len];
        }
        str.getChars(0, len, charBuffer, 0);
        return len;
    }
}
