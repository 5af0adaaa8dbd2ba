import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class ResourceStore{

    public static ResourceStore instance;
    private static Random random = new Random();

    public static final String toImagePath(String s)
    {
    	String pngPath = "/" + s + (s.indexOf('.') < 0 ? ".png" : "");
        return pngPath;
    }
    
    public final boolean exists(String s)
    {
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

    private byte[] loadBytes(String s, int i)
    {
        String path = toImagePath(s);
        if(i < 0)
            i = resourceLength(path);
        byte data[] = null;
        if(i > 0)
            try
            {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                data = readStream(path, i);
            }
            catch(Exception ex)
            {
                data = new byte[i];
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

    private final byte[] readStream(String s, int i)
    {
        byte data[] = new byte[i];
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            if(inputstream == null)
                return data;
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int read;
            int k = 0;
            do
            {
                read = datainputstream.read(data, k, data.length - k);
                k += read;
            } while(read != -1 && k < data.length);
            datainputstream.close();
            datainputstream = null;
        }
        catch(Exception exception) { }
        return data;
    }

    private int resourceLength(String s)
    {
        int i = -1;
        int j = 0;
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            if(inputstream == null)
                return -1;
            for(; j != -1; j = inputstream.read())
                i++;

            inputstream.close();
            inputstream = null;
        }
        catch(Exception exception)
        {
            i = -1;
        }
        return i;
    }

    public static final void create()
    {
        instance = new ResourceStore();
    }

    public static final void release()
    {
        instance = null;
    }

    public static final int readInt(byte data[], int i)
    {
        return data[i] & 255 | (data[i + 1] & 255) << 8 | (data[i + 2] & 255) << 16 | (data[i + 3] & 255) << 24;
    }

    public static final void writeInt(int i, byte data[], int j)
    {
        int k = i >> 24 & 255;
        int l = i >> 16 & 255;
        int i1 = i >> 8 & 255;
        data[j] = (byte)(i & 255);
        data[j + 1] = (byte)i1;
        data[j + 2] = (byte)l;
        data[j + 3] = (byte)k;
    }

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
                if(RecordStore.listRecordStores() != null)
                {
                    RecordStore.deleteRecordStore(s);
                }
                recordstore = RecordStore.openRecordStore(s, true);
            }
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


    static final int randomInt(int i)
    {
        return Math.abs(random.nextInt() % i);
    }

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
						ret[ delimRow ][ delimCol ] = new String();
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
			return null;
		}
	}
}
