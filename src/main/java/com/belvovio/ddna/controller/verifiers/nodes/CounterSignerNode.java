/*
 * Another empty SignatureNode subclass, the same in shape as CounterSigner.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

public class CounterSignerNode extends SignatureNode {
}
