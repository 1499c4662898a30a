/*
 * Stand-in for the 3DSpace kernel's session context (matrix.db.Context). The kernel stand-in
 * (MQLCommand) keeps no sessions, so a context carries nothing.
 */
package matrix.db;

public class Context {
}
