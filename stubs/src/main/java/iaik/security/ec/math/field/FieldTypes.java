// Stand-in (ECC library, newer API): the kinds of finite field an elliptic curve is defined over.
package iaik.security.ec.math.field;

public enum FieldTypes {
  PRIME_FIELD,
  BINARY_FIELD
}
