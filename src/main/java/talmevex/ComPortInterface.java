package talmevex;

/***************************************************************************/
/**
 * Interface for serial communication. 
 * This is an interface for serial communication.
 * ComPortProcess and ComPortTcpIp implements this
 * interface. The access is done using the methods
 * readLine() and close().
 */

public interface ComPortInterface {
    /**
     * Returns one line without its terminator.
     */
    abstract public String readLine();
    abstract public void close();
}

/***************************************************************************/
