package elvivio.macfiles;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

import elvivio.utils.Meterable;

/**
 * Writes a simple MacBinary File.
 * <P>
 * The size of the buffer that is used by
 * the {@link #writeFork(DataInputStream,int)} method for both writing and
 * reading may be modified by changing {@link #BUF_SIZE}.
 */
public class MacBinaryFile implements Meterable {
	
	//time offset 1970 to 1904
	private static int kTimeOffset = 2082844800; 
	RandomAccessFile output;     //used to be able to seek and update length fields 
  static int BUF_SIZE = 1024;
  byte[]      pad = new byte[128]; 
  byte[]      header = new byte[128];
  int data_len;
  int rsrc_len;
  int total; //progress counter
  int size; 
  String type;
  String creator;
  String file;
  String comment;
  boolean interrupted = false;  //users can stop if they lose patience...
  
  /** 
   * Default Constructor.  
   * @param ifile  the name of the file
   */
  public MacBinaryFile(String ifile, int tot, String type, String creator) { 
     size = tot;
     file=ifile;
     this.type = type;
     this.creator = creator;
  }

  /**
   * Writes the MacBinaryFile's header to the output file.
   * <p>
   * Defaults type data and the creator data MUST be set prior to writing the header
   * @param ifile - the file name stored in the header
   * @param comment - the comment whose length is stored in the header
   * @exception IOException if any io error occurs on write.
   */
  public void writeHeader(String ifile, String comment)
     throws IOException {
               try {
             this.comment = comment;
             start( file, size );
             // The file is opened "rw" so that setSize can seek back into the header after the
             // forks are written.
             output = new RandomAccessFile( file, "rw" );
             header[ 0 ] = 0x00;
             // The name length is stored in one byte, and the name itself starts at offset 2.
             header[ 1 ] = ( byte ) ifile.length();
             System.arraycopy( ifile.getBytes(), 0, header, 2, ifile.length() );  
             System.arraycopy( type.getBytes(), 0, header, 65, type.length() );  
             System.arraycopy( creator.getBytes(), 0, header, 69, creator.length() );
             byte[] data_len_array = int_to_byte_array(data_len);
             System.arraycopy( data_len_array, 0, header, 83, data_len_array.length );  
             byte[] rsrc_len_array = int_to_byte_array(rsrc_len);
             System.arraycopy( rsrc_len_array, 0, header, 87, rsrc_len_array.length );
             
             // Mac dates count seconds since 1904.
             byte[] timeas4bytes = int_to_byte_array((int)(System.currentTimeMillis() / 1000 + kTimeOffset));
             
             System.arraycopy( timeas4bytes, 0, header, 91, 4 );  
             System.arraycopy( timeas4bytes, 0, header, 95, 4 ); 
             
             // Two-byte big-endian comment length at offset 99.
             System.arraycopy( short_to_byte_array( comment.length()), 0, header, 99, 2 );
             
             output.write( header );
             progress( header.length );
             total = total + header.length;
          } catch (IOException ioe) {
             error(ioe);
             throw ioe;
          }
     }
     
  /**
   * Writes a "fork" (data or resource) to the output file.
   * <p>
   * Data is padded to fit into 128-byte blocks.
   * <p>
   * This method is interruptable, so that an external thread can use
   * {@link #setInterrupted(boolean) } to stop this method early.
   * @exception IOException if any io error occurs on write.
   * @param in the DataInputStream to read from.
   * @param tot - the fork length
   */
  public void writeFork( DataInputStream in, int tot )
     throws IOException, InterruptedException {
          try {
            // Pads the fork to the next 128-byte boundary. For tot=300: 300 % 128 = 44, so 84 zero
            // bytes follow. A multiple of 128, including 0, gives 128.
            int     pad_bytes_req = 128 - ( tot % 128 );
            byte[]  buf = new byte[ BUF_SIZE];
            int b_read;
            while ( tot > 0 && !interrupted) {
               // Reads no more than what is left of the fork, or one buffer, whichever is smaller.
               b_read = in.read(buf, 0, ((tot > buf.length )?buf.length:tot) );
               if ( b_read < 0 ) {
                  throw new EOFException("the stream ended before the fork");
               }
               output.write( buf, 0, b_read );
               tot = tot - b_read;
               total = total + b_read;
               // progress receives the running total of bytes written so far, header included.
               progress( total );
               // Gives other threads, such as one calling setInterrupted, a chance to run.
               Thread.currentThread().yield();
            }
            // A value of 128 means the fork already ends on a block boundary, so no padding is
            // written. pad holds zeros and is never filled, and at most 127 bytes are taken from
            // it.
            if ( pad_bytes_req != 128 && !interrupted) {
               output.write( pad, 0, pad_bytes_req );
            }
            // Padding is skipped once interrupted, and the caller is told through the exception.
            if ( interrupted) {
              throw new InterruptedException("MacBinaryFile interrupted flagged");
            }
          } catch (IOException ioe) {
              // close() runs only after a whole transfer, so the file is closed here.
              output.close();
              error(ioe);
              throw ioe;
          }
  }

  /** Writes dataLength bytes of data to the MacBinary file.
   * Note: Requires data sent before resources as the dataLength is encoded into header
   * @param in - the stream to read the data fork from
   * @throws IOException Any IOExeption
   * @throws InterruptedException any interrupted io
   */
  public void writeDataFork( DataInputStream in, int dataLength) throws IOException, InterruptedException {
     // Stored here so close() can write it into the header.
     data_len = dataLength;
     writeFork( in, data_len );
  }

  /** Writes resource_length bytes from in to the output file
   * @param in to read the resouce from
   * @param resource_length the size of the resource length
   * @throws IOException any i/o problems
   */
  public void writeResourceFork( DataInputStream in, int resource_length) throws IOException, InterruptedException {
     rsrc_len = resource_length;
     writeFork( in, rsrc_len );
  }
  /** Sets the flag that stops {@link #writeFork(DataInputStream,int)} early.
   * @param interrupted 
   */
  protected void setInterrupted(boolean interrupted) {
     this.interrupted = interrupted;
  }
  
  /**
   * Rewrites the data and resource fork lengths in the header.
   * @throws IOException
   */
  private void setSize() 
          throws IOException {
              // The data length sits at offset 83. The resource length follows at 87 because each
              // write moves the file pointer on.
              output.seek( 83 );
              byte[] data_len_array = int_to_byte_array(data_len);
              output.write( data_len_array, 0, data_len_array.length );  
              byte[] rsrc_len_array = int_to_byte_array(rsrc_len);
              output.write( rsrc_len_array, 0, rsrc_len_array.length );  
  }
     
  
  
  /**
   * Closes the MacBinary file.
   * <p>
   * Note that if this method is not called,
   * the fork lengths in the header are not updated
   */
  public void close() throws IOException {
     // The lengths must be rewritten before output is closed, because the header is written before
     // writeDataFork and writeResourceFork record them.
     setSize();
     output.close();
     stop();
     // Resets the counter so the object starts from zero if it is used again.
     total = 0;
  }

    /**
     * Converts an integer to a byte array, using 4 bytes.
     * 
     * @param input 
     * @return byte[] output 
     */
    public static byte[] int_to_byte_array(int input) {
        // Big-endian order, so 300 becomes 00 00 01 2C.
        byte[] out = new byte[4];
        out[0] = (byte) (input >> 24 & 0xff);
        out[1] = (byte) (input >> 16 & 0xff);
        out[2] = (byte) (input >> 8 & 0xff);
        out[3] = (byte) (input & 0xff);
        return out;
    }

    /**
     * Converts an integer to a byte array, using 2 bytes in MSB order
     * @param input 
     * @return byte[] output 
     */
    public static byte[] short_to_byte_array(int input) {
        // Big-endian order, so 300 becomes 01 2C.
        byte[] out = new byte[2];
        out[0] = (byte) (input >> 8 & 0xff);
        out[1] = (byte) (input & 0xff);
        return out;
    }
    
    
    
  public void start(String name, int filesize) {
      //for listeners
  }
  public void progress(int amount) {
      //for listeners
  }
  public void stop() {
      //for listeners
  }
  public void error(Throwable e) {
      //for listeners
  } 
    
    
}
