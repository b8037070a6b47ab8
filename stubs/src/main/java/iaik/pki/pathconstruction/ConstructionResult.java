// Stand-in for the maker's PKI library (not available): the outcome of building a certificate path,
// the number of paths built that end at a trusted certificate.
package iaik.pki.pathconstruction;

public class ConstructionResult {

  private final int chainsCount_;

  public ConstructionResult(int chainsCount) {
    chainsCount_ = chainsCount;
  }

  public int getChainsCount() {
    return chainsCount_;
  }
}
