package org.dalritix.edms.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NxClientTest {
    @Test
    public void errorMsgGivesTheServerMessageAndLeavesOtherTextAsItIs() {
        assertEquals("Invalid life cycle state for EdmsDocument:ToBeCertified",
                NxClient.getErrorMsg("<error message=\"Invalid life cycle state for EdmsDocument:ToBeCertified\"/>"));
        // A reply that is not an error element comes back as it is.
        assertEquals("Http error 500", NxClient.getErrorMsg("Http error 500"));
    }
}
