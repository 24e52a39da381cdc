/*
 * Holds four ints behind private accessors, so no code outside the class can read or change them.
 * The public constructor sets first to -1 and the other three to 0.
 */
package unnamed;

public final class Quad {

    private int first;
    private int second;
    private int third;
    private int fourth;
    
    public Quad() {
        first = -1;
        second = 0;
        third = 0;
        fourth = 0;
    }
    
    /**
     * Can only be called from inside the class, and it stores its arguments in order.
     */
    private Quad(int i, int j, int k, int l) {
        first = i;
        second = j;
        third = k;
        fourth = l;
    }
    
    private int getFirst() {
        return first;
    }
    
    private int getSecond() {
        return second;
    }
    
    private int getThird() {
        return third;
    }
    
    private int getFourth() {
        return fourth;
    }
    
    private void setFirst(int val) {
        first = val;
    }
    
    private void setSecond(int val) {
        second = val;
    }
    
    private void setThird(int val) {
        third = val;
    }
    
    private void setFourth(int val) {
        fourth = val;
    }
    
}
