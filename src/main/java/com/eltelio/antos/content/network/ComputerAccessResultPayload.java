/*
 * The client states' view of a computer result: the result code and the data string, whose usual
 * form is the envelope "<code>\0<error>\0<payload>". AnternetComputerResultPayload is the one
 * payload that carries it, so ComputerAccessClientState hands each received result to the states
 * as it is.
 */
package com.eltelio.antos.content.network;

public interface ComputerAccessResultPayload {
    int result();

    String data();
}
