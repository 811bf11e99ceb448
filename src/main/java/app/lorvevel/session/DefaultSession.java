package app.lorvevel.session;

import app.peq.PeqManager;

/**
 * Session whose isDefault flag is set to true on construction.
 */
public class DefaultSession extends SessionBase {
    /**
     * Constructor of DefaultSession class
     *
     * @param peqManager PeqManager
     */
    public DefaultSession(PeqManager peqManager) {
        super(peqManager);
        isDefault = true;
    }
}
