/*
 * Empty SignatureNode subclass that adds no fields or behaviour.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

public class CounterSigner extends SignatureNode {
}
