// Stand-in for the maker's PKI library (not available): the outcome of building a certificate path.
package iaik.pki.pathconstruction;

/**
 * How many paths from the certificate to a trusted certificate were built.
 */
public class ConstructionResult {

  private final int chainsCount_;

  public ConstructionResult(int chainsCount) {
    chainsCount_ = chainsCount;
  }

  /**
   * @return the number of paths built that end at a trusted certificate
   */
  public int getChainsCount() {
    return chainsCount_;
  }
}
