/*
 * Loads resource bytes from the JAR and turns them into images, text and '='-separated tables.
 * loadBytes finds the size with resourceLength and then reads the stream. The image loaders first
 * try the raw bytes, then a rolling XOR starting at xorKey, then a second rolling XOR whose key
 * comes from the data's third byte. decodeText turns bytes into a String, handling XOR markers, a
 * UTF-16 byte order mark and a '_' prefix. wrapText splits text into lines, and splitFields splits
 * each line into fields. create must run first, because the static loaders and other classes go
 * through the shared instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{

    /**
     * Starting key for decryptXor, which adds one to the key for each byte and wraps from 255 back
     * to 0.
     */
    static int xorKey = 100;
    public static ImageLoader instance;
    /**
     * Packed characters read by decodeWords; loadBytes tries to load the class they name to choose
     * its read path.
     */
    static int[] classNameWords = new int[] {
    	1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920
    };
    /**
     * Packed suffix, read by decodeWords, that toResourcePath appends to any name without a dot.
     */
    static int[] checkWords = new int[] {
    		779120231
    };
	public static final void release() { instance = null; }
    public static final void create() { instance = new ImageLoader(); }

    /**
     * Returns one array per line of the resource, each holding the line's '='-separated fields
     * (see splitFields).
     */
    public final String[][] parseEntries(String s)
    {
        return splitFields(s, '=');
    }

    static final Image loadImage(String s)
    {
        // loadBytes returns null when the resource is missing or empty.
        byte data[] = instance.loadBytes(s, -1);
        try
        {
            return Image.createImage(data, 0, data.length);
        }
        catch(Exception ex) { }
        try
        {
            // decryptXor changes data in place, so the XORed bytes remain in data if this attempt
            // fails.
            return Image.createImage(decryptXor(data, xorKey), 0, data.length);
        }
        catch(Exception ex)
        {
            // XORing again with the same key sequence cancels the first pass and restores the
            // original bytes before the last scheme is tried.
            decryptXor(data, xorKey);
        }
        // The key starts at the third byte minus 3, and the image starts at index 3. For example,
        // data[2] = 10 gives a starting key of 7, and the first three bytes are not passed to
        // createImage.
        return Image.createImage(decryptAdd(data, data[2] - 3), 3, data.length - 3);
    }

    /**
     * Loads an image; when no data is found for a .png name, the same name with .jpg is tried.
     */
    static final Image loadImageWithFallback(String s)
    {
    	String path = toResourcePath(s);
        byte imageBytes[] = instance.loadBytes(path, -1);
        // Only a .png name gets a fallback: "/a.png" with no data is retried as "/a.jpg".
        if(imageBytes == null || imageBytes.length <=0) {
        	if (path.endsWith(".png")) {
        		int len = path.length();
        		path = path.substring(0, len-4) + ".jpg";
            	imageBytes = instance.loadBytes(path, -1);
        	}
        }
        try {
            return Image.createImage(imageBytes, 0, imageBytes.length);
        } catch(Exception ex) { }
        try
        {
            return Image.createImage(decryptXor(imageBytes, xorKey), 0, imageBytes.length);
        }
        catch(Exception ex)
        {
            decryptXor(imageBytes, xorKey);
        }
        // Same three-step chain as loadImage, including the second decryptXor that undoes the
        // first.
        return Image.createImage(decryptAdd(imageBytes, imageBytes[2] - 3), 3, imageBytes.length - 3);
    }

    /**
     * XORs each byte with a byte-sized key that rises by one per byte and wraps from 127 to -128.
     * For example, start 7 XORs byte 0 with 7 and byte 1 with 8.
     */
    private static final byte[] decryptAdd(byte data[], int start)
    {
        int length = data.length;
        byte key = (byte)start;
        for(int k = 0; k < length; k++)
        {
            data[k] ^= key;
            key++;
        }

        return data;
    }

    /**
     * Works in place, so two calls with the same key restore the input. With key 100, byte 0 is
     * XORed with 100, byte 155 with 255 and byte 156 with 0.
     */
    private static byte[] decryptXor(byte data[], int key)
    {
        int length = data.length;
        for(int k = 0; k < length; k++)
        {
            data[k] ^= key;
            key++;
            if(key <= 0xff)
                continue;
            key = 0;
        }

        return data;
    }

    private static String toResourcePath(String s)
    {
        try
        {
            // Adds a leading '/' when it is missing; an empty name becomes "/".
            if(s.length() > 0)
            {
                if(s.charAt(0) != '/')
                    s = '/' + s;
            } else
            {
                s = '/' + s;
            }
            // A dot anywhere in the path, including in a directory name, counts, so the suffix is
            // only added when there is no dot at all.
            boolean noDot = true;
            for(int j = 0; j < s.length(); j++)
                if(s.charAt(j) == '.')
                    noDot = false;

            if(noDot) {
            	s += decodeWords(checkWords);
            }
        }
        catch(Exception _ex) { }
        return s;
    }

    // each int holds up to four characters, highest byte first; a 0 byte ends the text
    private static String decodeWords(int[] words) {
    	String out = "";
    	for (int i=0; i<words.length; i++) {
    		long word = words[i];
    		// Moves a negative int into the unsigned range, so that the top byte is read as 0 to
    		// 255.
    		if (word < 0) {
    			word += 4294967296L;
    		}
    		// The top byte of each word is appended without a zero check; only the three lower
    		// bytes can end the text.
    		out +=	(char)((word & 0xFF000000L) >> 24);
    		byte letter = (byte)((word & 0x00FF0000L) >> 16);
    		if (letter == 0) { break; }
   			out += (char)letter;
    		letter = (byte)((word & 0x0000FF00L) >> 8);
    		if (letter == 0) { break; }
   			out += (char)letter;
    		letter = (byte)(word & 0x000000FFL);
    		if (letter == 0) { break; }
   			out += (char)letter;
    	}
    	return out;
    }

    private String decodeText(String s, char blankChar)
    {
        String text = "";
        // The size is measured once here and passed to loadBytes. end later moves back to the
        // first 0 byte, if there is one.
        int end = resourceLength(s);
        byte data[] = loadBytes(s, end);
        if(data != null && data.length > 0)
        {
            // Text that begins with ";C" or with two 0x9B bytes is XORed with the rolling key
            // before being read.
            if(data.length > 1 && data[0] == ';' && data[1] == 'C')
            	data = decryptXor(data, xorKey);
            else
            if(data.length > 1 && data[0] == -101 && data[1] == -101)	// 0x9B 0x9B
            	data = decryptXor(data, xorKey);
            int n = 0;
            // A leading '_' makes the decoder skip the first two bytes.
            if(data.length >= 1 && data[0] == '_')
                n = 2;
            // 0xFF 0xFE, checked after any XOR, switches to little-endian UTF-16 decoding.
            if(data.length >= 2 && data[0] == -1 && data[1] == -2)
            {
                return decodeUtf16(data);
            }
            int count = data.length - n;
            for(int k = n; k < data.length; k++)
            {
                if(data[k] == 0)
                {
                    // the text ends at the first 0 byte
                    count = k - n;
                    end = k;
                    break;
                }
            }
            char chars[] = new char[count];
            for(int k = 0; k < count; k++)
            {
                // Bytes are widened as unsigned values, so 0xE0 becomes 224 rather than -32.
                int value = data[k + n];
                if(value < 0)
                    value += 256;
                chars[k] = (char)value;
            }

            // Second pass over the same bytes, replacing characters from the first pass.
            for(int l = n; l < end; l++)
            {
                int value = data[l];
                if(value < 0)
                    value = 256 + value;
                if(value == 0)
                    break;
                if(value == blankChar)
                    chars[l - n] = ' ';
                // Control values 0 to 9 are shown as spaces, as is blankChar (a space when called
                // from readText).
                if(value < 10)
                    chars[l - n] = ' ';
                // Shifts 192 to 255 up by 848 into U+0410 to U+044F: 192 becomes 1040 and 255
                // becomes 1103.
                if(value >= 192 && value <= 255)
                    chars[l - n] = (char)(value + 848);
            }

            try
            {
                text = new String(chars);
            }
            catch(Exception _ex) { }
        } else
        {
            // A missing or empty resource gives null, not an empty string.
            return null;
        }
        return text;
    }

    /**
     * Splits text into lines no wider than maxWidth. Breaks fall after a space, after a '.' or
     * '@', or at a newline. Each "\r\n" or "\n\r" pair counts as one break. Width only forces a
     * break when useFont is true; otherwise only newlines split the text.
     */
    private static String[] wrapText(String s, BitmapFont font, int maxWidth, boolean useFont, boolean cutEndSpaces)
    {
        if(s == null)
            return null;
        if(s.length() <= 0)
            return new String[] {
                ""
            };
        int length = s.length();
        // One slot per character position plus the end marker added after the last character.
        String lines[] = new String[ length + 1 ];
        int widthSinceBreak = 0;
        int lineWidth = 0;
        int charsSinceStart = 0;
        int lineCount = 0;
        int lineStart = 0;
        int breakPos = 0;
        int nextLineStart = 0;
        boolean dotBreaks = true;
        // The loop runs one step past the end, treating that step as '\n' so the last line is
        // always flushed.
        for(int pos = 0; pos < length + 1; pos++)
        {
            char current;
            if(pos >= length)
                current = '\n';
            else
                current = s.charAt(pos);
            char c = current;
            int charWidth;
            if(useFont)
                charWidth = font.charWidth(current);
            else
                charWidth = 5;
            if(current != '\n' && current != '\r')
            {
                lineWidth += charWidth;
                widthSinceBreak += charWidth;
            }
            switch(c)
            {
            default:
                break;

            case '\n':
            case '\r':
                breakPos = pos;
                // A width above maxWidth forces the flush below even when useFont is false.
                lineWidth = maxWidth + 1;
                widthSinceBreak = 0;
                if(pos < length)
                {
                    // "\r\n" and "\n\r" count as a single line break
                    if(++pos < length)
                    {
                        char next = s.charAt(pos);
                        if((next == '\n' || next == '\r') && next != current)
                        {
                            pos++;
                        }
                    }
                    nextLineStart = pos;
                    // Leaves pos one before nextLineStart, so the loop's increment lands on it and
                    // charsSinceStart computes to 0 for the new line.
                    pos--;
                } else
                {
                    nextLineStart = length;
                }
                current = '\n';
                break;

            case '.':
                // A '.' followed by another '.' is not a break, so "..." stays together. No dot is
                // a break after an '@' on the same line.
                if(!dotBreaks || (pos + 1 < length && c == s.charAt(pos + 1)))
                    break;
                // fall through

            case '@':
                // '@' turns off dot breaks until the next line starts; they are turned back on
                // when a line is flushed.
                if(c == '@')
                    dotBreaks = false;
                // fall through

            case ' ':
                // The break position is after the character, so the space or dot stays on the
                // current line.
                breakPos = pos + 1;
                widthSinceBreak = 0;
                break;
            }
            if(lineWidth > maxWidth && useFont || current == '\n')
            {
                // No break was seen since the line started, so the word is cut after the
                // characters that fit. The rest of the word's width is measured and carried over
                // to the next line.
                if(breakPos == lineStart && charsSinceStart > 0)
                {
                    // no break position in this line: cut inside the word
                    breakPos = lineStart + charsSinceStart;
                    widthSinceBreak = 0;
                    if(pos < length && pos + 1 > breakPos)
                    {
                        widthSinceBreak = font.stringWidth(s.substring(breakPos, pos + 1));
                    }
                }
                if(breakPos > lineStart)
                    lines[lineCount] = s.substring(lineStart, breakPos);
                else
                    lines[lineCount] = "";
                lineStart = breakPos;
                // After a newline, the new line starts past the newline characters, not at them.
                if(breakPos < nextLineStart)
                    lineStart = nextLineStart;
                breakPos = lineStart;
                // The width of the partial word after the break becomes the starting width of the
                // new line.
                lineWidth = widthSinceBreak;
                charsSinceStart = pos - breakPos + 1;
                if(cutEndSpaces && lines[lineCount] != null && lines[lineCount].length() > 0)
                {
                    for(; lines[lineCount].length() > 0 && lines[lineCount].charAt(lines[lineCount].length() - 1) == ' ';)
                        lines[lineCount] = lines[lineCount].substring(0, lines[lineCount].length() - 1);

                }
                dotBreaks = true;
                lineCount++;
            } else
            {
                charsSinceStart++;
            }
        }
        // Trims the array to the lines actually produced.
        String result[] = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        return result;
    }

    /**
     * Trailing spaces are trimmed from each line.
     */
    final String[] wrapTextLines(String s, BitmapFont font, int maxWidth, boolean useFont)
    {
        return wrapText(s, font, maxWidth, useFont, true);
    }

    public final String readText(String s)
    {
        return decodeText(s, ' ');
    }

    /**
     * Splits lines at newlines only, then splits each line at the separator. For example, "a=b"
     * gives {"a","b"} and "a=" gives {"a",""}.
     */
    private String[][] splitFields(String s, int separator)
    {
        String text = readText(s);
        String lines[] = wrapText(text, null, 0, false, false);
        String fields[][] = new String[lines.length][];
        for(int j = 0; j < fields.length; j++)
        {
            if(lines[j] == null)
            {
                continue;
            }
            int count = 0;
            String line = lines[j];
            int maxFields = line.length();
            // At most 256 fields, and never more than the line's length. Text past the last stored
            // field is dropped, and an empty line gives an empty array.
            if(maxFields > 256)
                maxFields = 256;
            String parts[] = new String[maxFields];
            int pos = 0;
            int start = 0;
            do
            {
                if(pos > line.length())
                    break;
                // The position just past the end acts as a separator, which stores the final
                // field.
                int ch = separator;
                if(pos < line.length())
                    ch = line.charAt(pos);
                if(ch == separator && count < maxFields)
                {
                    parts[count] = line.substring(start, pos);
                    start = pos + 1;
                    count++;
                }
                pos++;
            } while(true);
            fields[j] = new String[count];
            System.arraycopy(parts, 0, fields[j], 0, count);
        }

        return fields;
    }

    /**
     * Reads two bytes per character, low byte first, so 0x41 0x00 becomes 'A'. A leading 0xFF 0xFE
     * is skipped.
     */
    private static String decodeUtf16(byte data[])
    {
        int start = 0;
        if(data.length >= 2 && data[0] == -1 && data[1] == -2)
            start = 2;
        int count = 0;
        for(int p = start; p < data.length; p += 2)
        {
            // Counting stops at a 0x00 0x00 pair, or at a 0 byte that is the last byte.
            if(data[p] == 0)
                if(p + 1 >= data.length || data[p + 1] == 0)
                    break;
            count++;
        }
        char chars[] = new char[count];
        int pos = start;
        for(int i = 0; i < count; i++)
        {
            int low;
            if((low = data[pos]) < 0)
                low += 256;
            pos++;
            int high;
            if((high = data[pos]) < 0)
                high += 256;
            pos++;
            chars[i] = (char)(high * 256 + low);
        }

        String s;
        // A leading "_&" in the decoded text is removed.
        if((s = new String(chars)).length() >= 2 && s.charAt(0) == '_' && s.charAt(1) == '&')
            s = s.substring(2, s.length());
        chars = null;
        return s;
    }

    /**
     * Counts the bytes by reading them one at a time. A 3-byte resource gives 3 and an empty one
     * gives 0. A missing resource or a read error gives -1.
     */
    protected final int resourceLength(String s)
    {
        int length = -1;
        String path = toResourcePath(s);
        int next = 0;
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(path);
            if(inputstream == null)
                return -1;
            // length starts at -1 and is incremented once before the first read and once for each
            // byte, so it ends equal to the byte count.
            for(; next != -1; next = inputstream.read())
                length++;

            inputstream.close();
            inputstream = null;
            path = null;
        }
        catch(Exception exception)
        {
            length = -1;
        }
        return length;
    }

    /**
     * A negative length means the resource is measured first. A length of 0 or less gives null.
     */
    protected final byte[] loadBytes(String s, int length)
    {
        if(length < 0)
            length = resourceLength(s);
        String path = toResourcePath(s);
        byte data[] = null;
        if(length > 0)
        {
            try
            {
                // When the class named by classNameWords loads, readStream is used; otherwise the
                // exception leads to a readFully fallback.
                Class.forName(decodeWords(classNameWords));
                data = readStream(path, length);
            }
            catch(Exception ex)
            {
                data = new byte[length];
                try
                {
                    InputStream inputstream = getClass().getResourceAsStream(path);
                    new DataInputStream(inputstream).readFully(data);
                    inputstream.close();
                    inputstream = null;
                }
                catch(Exception exception1) { }
            }
        }
        return data;
    }

    /**
     * Reads in a loop, because one read may return fewer bytes than asked for. A missing resource
     * gives a zero-filled array of the requested size.
     */
    private final byte[] readStream(String path, int length)
    {
        byte data[] = new byte[length];
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(path);
            if(inputstream == null)
                return data;
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int read;
            int offset = 0;
            do
            {
                read = datainputstream.read(data, offset, data.length - offset);
                offset += read;
            } while(read != -1 && offset < data.length);
            datainputstream.close();
            datainputstream = null;
        }
        catch(Exception _ex) { }
        return data;
    }
}
