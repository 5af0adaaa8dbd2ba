/*
 * Groups static helpers for JAR resources, saved records, little-endian ints, random numbers and
 * '='-separated tables. Resource names go through toImagePath; exists and loadResource measure a
 * resource with resourceLength and then read it through readStream or a DataInputStream fallback.
 * readRecord and saveRecord keep one byte array per named RecordStore, and readInt and writeInt
 * pack ints into such arrays. decodeText, wrapText and parseTable use ImageLoader.instance, so
 * ImageLoader.create must have run before them.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class ResourceStore{

    public static ResourceStore instance;
    private static Random random = new Random();

    public static final String toImagePath(String s)
    {
        // Always adds a '/' in front, and adds ".png" only when there is no dot: "a/b" becomes
        // "/a/b.png" and "x.jpg" becomes "/x.jpg".
        return "/" + s + (s.indexOf('.') < 0 ? ".png" : "");
    }
    
    public final boolean exists(String s)
    {
        // An empty resource counts as missing.
        if(resourceLength(s) > 0)
            return true;
        return false;
    }

    public final byte[] loadResource(String s)
    {
        return loadBytes(s, -1);
    }

    public static String decodeText(String s)
    {
        return ImageLoader.instance.readText(s);	// delegate to ImageLoader
    }

    private byte[] loadBytes(String s, int length)
    {
        String path = toImagePath(s);
        if(length < 0)
            length = resourceLength(path);
        byte data[] = null;
        if(length > 0)
            try
            {
                // Picks the read path: readStream if the FullCanvas class loads, readFully
                // otherwise.
                Class.forName("com.nokia.mid.ui.FullCanvas");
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
                catch(Exception exception){}
            }
        return data;
    }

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
        catch(Exception exception) { }
        return data;
    }

    /**
     * Counts bytes as ImageLoader.resourceLength does, but s must already be a full resource path.
     */
    private int resourceLength(String s)
    {
        int length = -1;
        int next = 0;
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            if(inputstream == null)
                return -1;
            for(; next != -1; next = inputstream.read())
                length++;

            inputstream.close();
            inputstream = null;
        }
        catch(Exception exception)
        {
            length = -1;
        }
        return length;
    }

    public static final void create()
    {
        instance = new ResourceStore();
    }

    public static final void release()
    {
        instance = null;
    }

    public static final int readInt(byte data[], int offset)
    {
        // Little-endian: the bytes 01 00 00 00 give 1, and FF FF FF FF gives -1.
        return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }

    /**
     * Inverse of readInt: writes the lowest byte first at offset.
     */
    public static final void writeInt(int value, byte data[], int offset)
    {
        int byte3 = value >> 24 & 255;
        int byte2 = value >> 16 & 255;
        int byte1 = value >> 8 & 255;
        data[offset] = (byte)(value & 255);
        data[offset + 1] = (byte)byte1;
        data[offset + 2] = (byte)byte2;
        data[offset + 3] = (byte)byte3;
    }

    /**
     * Returns record 1 only when the store holds exactly one record; otherwise it returns null.
     * Opening with create set to true makes an empty store if none exists.
     */
    public static final byte[] readRecord(String s)
    {
        byte data[] = null;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            if(recordstore.getNumRecords() == 1)
            {
                data = recordstore.getRecord(1);
                recordstore.closeRecordStore();
                recordstore = null;
            }
            else
            {
                recordstore.closeRecordStore();
                recordstore = null;
            }
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
        return data;
    }

    public static final void saveRecord(String s, byte data[])
    {
        RecordStore recordstore;
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            if(recordstore.getNumRecords() == 1)
            {
                recordstore.closeRecordStore();
                recordstore = null;
                // The store is deleted and opened again, so the new record is the only one and
                // gets ID 1, which readRecord reads.
                if(RecordStore.listRecordStores() != null)
                {
                    RecordStore.deleteRecordStore(s);
                }
                recordstore = RecordStore.openRecordStore(s, true);
            }
            // When the store had zero or several records, the data is simply added as another
            // record.
            recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch(Exception e)
        {
            System.out.println("ERROR saving RMS: " + e.getMessage());
        }
    }

    static final String[] wrapText(String s, BitmapFont font, int width, boolean considerWidth)
    {
        return ImageLoader.instance.wrapTextLines(s, font, width, considerWidth);
    }


    static final int randomInt(int bound)
    {
        // Gives a value from 0 to |bound| - 1. A bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

	/**
	 * Reads a resource into up to 96 rows of up to 128 fields. Each field is ended by an '=' that
	 * is not directly before a newline, so text after a line's last '=' is not stored. For
	 * example, "a=b=c\n" gives {"a","b"}.
	 */
	public static String[][] parseTable(String filename) {
		try {
			String text = ImageLoader.instance.readText( filename );
			char[] chars = new char[text.length()];
			text.getChars( 0, text.length(), chars, 0 );
			String[][] ret = new String[ 96 ][];	ret[0] = new String[ 128 ];
			int[] lengths = new int[ ret.length ];
			int delimCol = 0;
			int delimRow = 0;
			int pos = 0;
			for (int i=0; i<chars.length; i++) {
				try {
					// a '=' right before a newline does not end a field; also handles a '=' as last character:
					if (chars[i] == '=' && (i == chars.length-1 || chars[i+1] != '\n')) {
						ret[ delimRow ][ delimCol ] = "";
						for (int j=pos; j<i; j++) {
							ret[ delimRow ][ delimCol ] +=  chars[j];
						}
						delimCol++;
						pos = i+1;
					}
				} catch (Exception e) { }

				if (chars[i] == '\n') {
					lengths[delimRow] = delimCol;
					delimRow++;
					delimCol = 0;
					// A newline always starts a new row, so a trailing newline leaves an empty
					// last row.
					ret[delimRow] = new String[ 128 ];
					pos = i+1;
				}
			} // for each character
			// last entry:
			lengths[delimRow] = delimCol;
			delimRow++;
			String[][] ret2 = new String[delimRow][];
			for (int j=0; j<ret2.length; j++) {
				ret2[j] = new String[lengths[j]];
				System.arraycopy( ret[j], 0, ret2[j], 0, lengths[j]);
			}
			return ret2;
		} catch (Exception e) {
			// A missing file (null text) or more than 95 newlines ends here with null.
			return null;
		}
	}
}
