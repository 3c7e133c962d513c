/*
 * Splits a byte array into k data shards plus n-k parity shards over GF(256), and rebuilds it from
 * any k distinct shards. The generator's first k rows are the identity, so shards 0 to k-1 hold
 * the padded input itself. decode inverts the k generator rows that match the shards it received
 * and multiplies the shards back through that inverse.
 */
package normetec;

import java.io.IOException;
import java.util.Arrays;

final class Erasure {
    private final int k,n; private final int[][] generator; private static final int[][] PRODUCT=products();
    // Systematic generator: Vandermonde rows times the inverse of their first k rows.
    Erasure(int k,int n) throws IOException { Wire.need(1<=k&&k<=n&&n<=16,"unsupported erasure profile"); this.k=k; this.n=n; int[][] v=new int[n][k]; for(int i=0;i<n;i++){v[i][0]=1; for(int j=1;j<k;j++) v[i][j]=mul(v[i][j-1],i+1);} int[][] inv=invert(Arrays.copyOf(v,k)); generator=new int[n][k]; for(int i=0;i<n;i++)for(int j=0;j<k;j++)for(int x=0;x<k;x++) generator[i][j]^=mul(v[i][x],inv[x][j]); }
    int shardLength(int size) { return (size+k-1)/k; }
    /**
     * Example: 10 bytes with k=3 give shards of 4 bytes, holding bytes 0-3, 4-7, and 8-9 plus two
     * zero bytes; apply then turns these k shards into n.
     */
    byte[][] encode(byte[] value){int len=shardLength(value.length); byte[][] data=new byte[k][len]; for(int i=0;i<value.length;i+=len) System.arraycopy(value,i,data[i/len],0,Math.min(len,value.length-i)); return apply(generator,data,len);}
    /**
     * Callers must pass the original size, since padding can't be told apart from data; ids must
     * be k distinct indexes below n, and each shard must be exactly shardLength(size) bytes.
     */
    byte[] decode(int[] ids,byte[][] shards,int size) throws IOException { int len=shardLength(size); Wire.need(ids.length==k&&shards.length==k,"too few fragments"); int[][] rows=new int[k][]; boolean[] seen=new boolean[n]; for(int i=0;i<k;i++){Wire.need(ids[i]>=0&&ids[i]<n&&!seen[ids[i]]&&shards[i].length==len,"invalid fragment slot"); seen[ids[i]]=true; rows[i]=generator[ids[i]];} byte[][] data=apply(invert(rows),shards,len); byte[] out=new byte[size]; for(int i=0;i<size;i+=len) System.arraycopy(data[i/len],0,out,i,Math.min(len,size-i)); return out; }
    /**
     * Matrix product where addition is XOR and multiplication is a table lookup; zero coefficients
     * are skipped, so identity rows just copy a shard.
     */
    private static byte[][] apply(int[][] matrix,byte[][] shards,int len){byte[][] out=new byte[matrix.length][len]; for(int r=0;r<matrix.length;r++)for(int i=0;i<shards.length;i++)if(matrix[r][i]!=0)for(int x=0;x<len;x++)out[r][x]^=mul(matrix[r][i],shards[i][x]&255); return out;}
    private static int mul(int a,int b){return PRODUCT[a][b];}
    // GF(256) multiplication table over the polynomial 0x11d.
    private static int[][] products(){int[][] t=new int[256][256]; for(int a=0;a<256;a++)for(int b=0;b<256;b++){int x=a,p=0,y=b; while(y!=0){if((y&1)!=0)p^=x; x<<=1; if((x&256)!=0)x^=0x11d; y>>>=1;} t[a][b]=p;} return t;}
    /**
     * Found by trying every nonzero byte; zero has no reciprocal and throws.
     */
    private static int reciprocal(int a) throws IOException { for(int x=1;x<256;x++)if(mul(a,x)==1)return x; throw new IOException("singular erasure matrix"); }
    // Gauss-Jordan elimination over GF(256).
    private static int[][] invert(int[][] source) throws IOException { int n=source.length; int[][] a=new int[n][2*n]; for(int r=0;r<n;r++){System.arraycopy(source[r],0,a[r],0,n); a[r][n+r]=1;} for(int c=0;c<n;c++){int p=c; while(p<n&&a[p][c]==0)p++; Wire.need(p<n,"singular erasure matrix"); var t=a[c]; a[c]=a[p]; a[p]=t; int inv=reciprocal(a[c][c]); for(int i=0;i<2*n;i++)a[c][i]=mul(inv,a[c][i]); for(int r=0;r<n;r++)if(r!=c){int f=a[r][c]; for(int i=0;i<2*n;i++)a[r][i]^=mul(f,a[c][i]);}} int[][] out=new int[n][]; for(int i=0;i<n;i++)out[i]=Arrays.copyOfRange(a[i],n,2*n); return out; }
}
