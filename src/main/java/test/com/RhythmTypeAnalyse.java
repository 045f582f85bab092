/*
 * Declares an empty class with no fields or methods.
 */
package test.com;

public class RhythmTypeAnalyse {
}
