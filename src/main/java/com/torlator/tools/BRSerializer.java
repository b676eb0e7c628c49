package com.torlator.tools;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Class that handles serialization and deserialization of arbitrary objects, bitmaps and files into byte arrays.
 */
public class BRSerializer
{
    /**
     * The log tag for this class.
     */
    public static final String TAG = BRSerializer.class.getSimpleName();

    /**
     * Serializes the given object into a byte array.
     * @param object    Object to be serialized.
     * @return Byte array of the serialized Object, or {@code null} if object could not be serialized.
     */
    public static byte[] serializeToByteArray(Object object)
    {
        byte[] buf = null;

        // Null input returns null, the same as a failure, so callers cannot tell the two apart.
        if(object == null)
        {
            buf = null;
        }
        else
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out;
            try
            {
                out = new ObjectOutputStream(bos);
                out.writeObject(object);
                // Closing flushes ObjectOutputStream's buffered block data into bos. Reading bos
                // before this could give a truncated stream.
                out.close();

                buf = bos.toByteArray();
            }
            catch(IOException ioe)
            {
                Log.e(TAG, "Unable to serialize: ", ioe);
                buf = null;
            }
        }

        return buf;
    }

    /**
     * Deserializes the given byte array into the original object.
     * @param data  Serialized Object.
     * @return De-serialized Object, or {@code null} if the data could not be de-serialized.
     */
    public static Object deserializeFromByteArray( byte[] data )
    {
        Object object = null;

        if(data == null)
        {
            object = null;
        }
        else
        {
            ObjectInputStream in;
            try
            {
                in = new ObjectInputStream( new ByteArrayInputStream( data ) );
                object = in.readObject();
                in.close();
            }
            catch (ClassNotFoundException cnfe)
            {
                // This is thrown when the stream names a class not present in this process.
                Log.e(TAG, "Unable to deserialize: ", cnfe);
                object = null;
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "Unable to deserialize: ", ioe);
                object = null;
            }
        }

        return object;
    }

    /**
     * Encodes the given Bitmap into a byte array using the {@code Bitmap.CompressFormat.JPEG} Compression Format.
     * @param bitmap    Bitmap to be encoded to a byte array.
     * @return The encoded Bitmap as a byte array.
     */
    public static byte[] encodeBitmapToJpegByteArray(Bitmap bitmap)
    {
        byte[] buf = null;
        if(bitmap == null )
        {
            buf = null;
        }
        else
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The quality is 95 on the 0 to 100 scale, trading a little fidelity for size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            buf = stream.toByteArray();
        }
        return buf;
    }

    /**
     * Encodes the given Bitmap into a byte array using the {@code Bitmap.CompressFormat.PNG} Compression Format.
     * @param bitmap    Bitmap to be encoded to a byte array.
     * @return The encoded Bitmap as a byte array.
     */
    public static byte[] encodeBitmapToPngByteArray(Bitmap bitmap)
    {
        byte[] buf = null;
        if(bitmap == null )
        {
            buf = null;
        }
        else
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            buf = stream.toByteArray();
        }
        return buf;
    }

    /**
     * Reads the file at the given path into a byte array.
     * @param path  Path to the file to be serialized.
     * @return Byte array of the specified file or {@code null} if the file could not be serialized.
     */
    public static byte[] serializeFileToByteArray(String path)
    {
        byte[] data = null;
        if(path == null)
        {
            data = null;
        }
        else
        {
            File file = new File( path );
            // The buffer is sized from the file length at this moment, and readFully needs exactly
            // that many bytes. A missing file gives length 0 and then FileNotFoundException, and a
            // file that shrinks before reading gives EOFException. Both return null.
            data = new byte[ (int)(file.length()) ];
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream( file );
                new DataInputStream( fis ).readFully( data );
            }
            catch( FileNotFoundException fnfe )
            {
                Log.e( TAG, "File not found: " + path, fnfe );
                data = null;
            }
            catch( IOException ioe )
            {
                Log.e( TAG, "Error reading the file: " + path, ioe );
                data = null;
            }
            finally {
                if ( fis != null) {
                    try
                    {
                        fis.close();
                    }
                    catch ( IOException e )
                    {
                        Log.e( TAG, "Exception closing file: " + path, e );
                    }
                }
            }
        }

        return data;
    }
}
