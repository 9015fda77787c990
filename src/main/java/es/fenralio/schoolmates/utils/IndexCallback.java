/*
 * Callback interface that receives one int index through onIndex.
 */
package es.fenralio.schoolmates.utils;

public interface IndexCallback {
    void onIndex(int i);
}
