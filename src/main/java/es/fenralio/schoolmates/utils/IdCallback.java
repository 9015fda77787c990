/*
 * Callback that receives one selected id as a boxed Long.
 */
package es.fenralio.schoolmates.utils;

public interface IdCallback {
    void onIdSelected(Long id);
}
