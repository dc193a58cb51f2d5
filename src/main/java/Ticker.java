/* ***************************************************************
   TICKER THREAD
   *************************************************************** */
final class Ticker implements Runnable
{
    /**
     * Calls a.o() roughly once a second for as long as a.m_3 stays true, which is checked before
     * each call.
     */
    public final void run()
    {
        while (a.m_3)
        {
            a.o();
            try
            {
                // Exceptions from the sleep are ignored, so an interrupt does not end the loop.
                Thread.sleep(1000L);                
            }
            catch (Exception exception)
            {
            }
        }        
    }    
}
