/*
 * Adds console progress reporting to a MacBinaryFile: start records name and total size, progress
 * prints the share done as a percentage, stop prints completion.
 */
package elvivio.hotline;

import java.io.IOException;

import elvivio.macfiles.MacBinaryFile;

/**
*  Used to write out a file in MacBinary format with status updates.
*
*/

public class HLMacBinaryFile extends MacBinaryFile
{
    int total;
    String file;
    
    public HLMacBinaryFile(String f, int s, String t, String c) throws IOException
    {
        super(f, s, t, c);
    }
    
    public void start(String f, int size) 
    {
        file=f;
        total=size;
        System.out.println("starting transfer: "+f+" ("+size+")");
    }
    
    public void progress(int progress)
    {
        // With 512 of 2048 it prints 25.0%; a total of 0 gives NaN or Infinity rather than an
        // exception.
        System.out.println("transfer of " + file + " at " + (((double)progress / (double)total)*100) + "%");
    }
    
    public void stop() 
    {
        System.out.println("transfer of " + file + " finished.");
    }
}
