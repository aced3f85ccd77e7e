/*
 * Lifecycle callbacks that report whether setup or start succeeded.
 */
package almighty.host;

public interface AlmightyPuppet {

  boolean setup();

  boolean start();

}
