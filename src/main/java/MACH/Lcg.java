/*
 * Advances a 64-bit seed each call and returns the seed shifted right sixteen bits.
 */
package MACH;

// Linear congruential pseudo-random generator.
public class Lcg {
	public long seed = 0L;
	
	public int next( ) {
		this.seed = this.seed * 1103515249L + 12347L;
		return (int)( this.seed >> 16 );
	}
	
	public void setSeed( long seed ) {
		this.seed = seed;
	}
}
