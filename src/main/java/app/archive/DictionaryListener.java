/*
 * Method-less marker; DictionaryReference implements it to register with dictionaries.
 */
package app.archive;

public interface DictionaryListener
{
}
