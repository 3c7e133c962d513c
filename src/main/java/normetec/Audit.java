/*
 * Maintains an append-only chain of sealed audit events for one snapshot root and slot, stored as
 * a count followed by length-prefixed seals. verify walks the chain from GENESIS, opening each
 * seal under the slot key and requiring consecutive numbers, each event naming the previous seal's
 * id, and an init event first. append rebuilds the trail under a file lock and rewrites it whole
 * with one more event. pin checks a trail against a saved cursor and stores the new tip, so a
 * later trail must extend the pinned one rather than shrink or branch.
 */
package normetec;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class Audit {
    /**
     * GENESIS is the position before any event: size 0, with a head of 64 zero characters that the
     * first event must name as its previous.
     */
    private static final String ZERO = "0".repeat(64); static final Cursor GENESIS=new Cursor(0,ZERO);
    /**
     * A Cursor marks a point in the chain by event count and the id of the last seal; Verified
     * also keeps the raw seals so append can write them back unchanged.
     */
    record Cursor(int size,String head) {} record Event(int number,String previous,String action,String subject) {} record Verified(Cursor tip,List<byte[]> entries) {}

    static void selfTest() throws Exception {
        var pair=Wire.keyPair(); var root="1".repeat(64);
        byte[] e=Wire.seal("audit-event",event(root,0,new Event(1,ZERO,"init",root)),pair.getPrivate());
        byte[] wrapped=Wire.write(o->{o.writeInt(1); Wire.blob(o,e);});
        Wire.need(verify(root,0,pair.getPublic(),wrapped,GENESIS).tip().size()==1,"audit known fixture");
        // Flipping the last byte of the wrapped trail alters its only seal, so verification must
        // throw for the self-test to pass.
        wrapped[wrapped.length-1]^=1; boolean rejected;
        try { verify(root,0,pair.getPublic(),wrapped,GENESIS); rejected=false; } catch(IOException | SignatureException x) { rejected=true; }
        if(!rejected) throw new IOException("audit verifier accepted mutated fixture");
    }

    static byte[] event(String root,int slot,Event event) throws IOException { return Wire.write(o->{Wire.str(o,root); o.writeInt(slot); o.writeInt(event.number()); Wire.str(o,event.previous()); Wire.str(o,event.action()); Wire.str(o,event.subject());}); }
    static Verified verify(String root,int slot,PublicKey key,byte[] wrapped,Cursor known) throws Exception {
        var entries=Wire.read(wrapped,i->{int n=Wire.count(i,0,50_000); var x=new ArrayList<byte[]>(n); for(int j=0;j<n;j++) x.add(Wire.blob(i,1_024)); return x;});
        // A trail with fewer entries than the pinned cursor counts as a rollback.
        Wire.need(entries.size()>=known.size(),"audit rollback"); var cursor=GENESIS;
        for(byte[] seal:entries){var event=Wire.read(Wire.open("audit-event",seal,key),i->{Wire.need(Wire.str(i,64).equals(root)&&i.readInt()==slot,"foreign audit event"); return new Event(i.readInt(),Wire.digest(Wire.str(i,64)),Wire.str(i,24),Wire.digest(Wire.str(i,64)));});
            Wire.need(event.number()==cursor.size()+1&&event.previous().equals(cursor.head()),"noncontiguous audit trail"); Wire.need(event.number()==1?event.action().equals("init")&&event.subject().equals(root):Set.of("store","repair").contains(event.action()),"invalid audit action");
            // The fork check fires only where the walk reaches the pinned size: the seal id there
            // must equal the pinned head, so a different history of equal or greater length is
            // rejected.
            cursor=new Cursor(event.number(),Wire.id("audit-event",seal)); if(cursor.size()==known.size()) Wire.need(cursor.equals(known),"audit fork");}
        return new Verified(cursor,entries);
    }

    static void append(Path root,Model.Context context,int slot,String action,String subject,PrivateKey key) throws Exception {
        try(var channel=FileChannel.open(root.resolve("audit.lock"),StandardOpenOption.CREATE,StandardOpenOption.WRITE); var lock=channel.lock()) {
            Wire.need(lock.isValid(),"could not lock audit trail"); var file=root.resolve("audit.bin");
            // With no audit.bin, four zero bytes stand for an empty trail whose count is 0.
            byte[] old=Files.exists(file)?Wire.bounded(file,Wire.LIMIT):new byte[4];
            var state=verify(context.snapshot(),slot,Model.key(context,slot),old,GENESIS); var event=new Event(state.tip().size()+1,state.tip().head(),action,subject);
            // Opening the fresh seal with the slot's public key before writing stops a mismatched
            // private key from appending an event that verify would later reject.
            var signed=Wire.seal("audit-event",event(context.snapshot(),slot,event),key); Wire.open("audit-event",signed,Model.key(context,slot));
            var next=Wire.write(o->{o.writeInt(event.number()); for(var entry:state.entries()) Wire.blob(o,entry); Wire.blob(o,signed);});
            Wire.need(next.length<=Wire.LIMIT,"audit log exceeds reference limit"); Wire.atomic(file,next);
        }
    }

    static Cursor pin(Path path,Model.Context context,int slot,byte[] wrapped) throws Exception {
        var absolute=path.toAbsolutePath(); Files.createDirectories(absolute.getParent());
        try(var channel=FileChannel.open(absolute.resolveSibling(absolute.getFileName()+".lock"),StandardOpenOption.CREATE,StandardOpenOption.WRITE); var lock=channel.lock()){
            Wire.need(lock.isValid(),"could not lock audit cursor"); var known=!Files.exists(absolute)?GENESIS:Wire.read(Wire.bounded(absolute,512),i->{Wire.need(Wire.str(i,64).equals(context.snapshot())&&i.readInt()==slot,"foreign audit cursor"); return new Cursor(Wire.count(i,1,50_000),Wire.digest(Wire.str(i,64)));});
            var tip=verify(context.snapshot(),slot,Model.key(context,slot),wrapped,known).tip(); Wire.need(tip.size()>=1,"uninitialized audit trail");
            Wire.atomic(absolute,Wire.write(o->{Wire.str(o,context.snapshot()); o.writeInt(slot); o.writeInt(tip.size()); Wire.str(o,tip.head());})); return tip;
        }
    }
}
