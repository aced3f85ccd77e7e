package identifier;

import app.identifier.OplusOpenIdIdentifier;

/**
 * Adds no members and behaves exactly as its parent.
 */
public class OaidSupplier extends OplusOpenIdIdentifier {

}
