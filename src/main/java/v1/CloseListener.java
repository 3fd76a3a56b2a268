package v1;

/**
 * lets a dialog close the screen that opened it
 */
public interface CloseListener {

    void close();
}
