/*
 * Shared constants: seven smiley drawable ids and time spans in milliseconds.
 */
package de.elravex.myd;

public interface Constants
    {
    int[] SMILEYID=new int[] 
        {R.drawable.ic_smile1, R.drawable.ic_smile2, R.drawable.ic_smile3, R.drawable.ic_smile4, R.drawable.ic_smile5, R.drawable.ic_smile6, R.drawable.ic_smile7};


    int MIN_NXTEVENT=60;

    
    long SECONDinMS=1000;
    long MINUTEinMS=60*SECONDinMS;
    long HOURinMS=60*MINUTEinMS;
    /**
     * 24*60*60*1000 gives 86,400,000 ms.
     */
    long DAYinMS=24*HOURinMS;
    }
