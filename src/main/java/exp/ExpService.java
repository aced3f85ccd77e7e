/*
 * Exposes two experiment clients: an AbTestClient and a local AbTestBackend.
 */
package exp;

import app.config2.AbTestBackend;
import app.config2.AbTestClient;

public interface ExpService {

    AbTestClient getExpClient();

    AbTestBackend getLocalExpClient();
}
