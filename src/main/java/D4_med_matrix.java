import com.cycling74.jitter.JitterMatrix;
import com.cycling74.max.Atom;
import com.cycling74.max.MaxObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

//////////////////
//...main class...
public class D4_med_matrix extends MaxObject {
    
     //variables
    JitterMatrix im=null;
    JitterMatrix empty=null;
    med_frame frame_list=null;
    
    int nplanes = 4;
    String type="char";  //min/max (0-255)
    int x=720, y=360;    //defaults
    float frame=0;
    float xfade=0;
    private boolean overwrite=false;
    String session="default";
    
    //constructor
    public D4_med_matrix(int init_x, int init_y) {
        // One inlet. Outlets: 0 first matrix, 1 second matrix, 2 xfade, 3 path, 4 status.
        declareIO(1,5);
        setInletAssist(new String[] { "matrix bang store delete write read frame clear" } );  
	setOutletAssist(new String[] { "matrix",
                                       "matrix",
                                       "float xfade value (0-1)",
                                       "filepath adjustment",
                                       "status"} );
        //set x-y size
        x=init_x; y=init_y;
        
        //initiate matrices
        im=new JitterMatrix(nplanes,type,x,y); zero(im);      //internal matrix
        // Sent whenever no keyframe covers the requested frame.
        empty=new JitterMatrix(nplanes,type,x,y); zero(empty);//zero matrix
    } //constructor end
     
    /////////////////////////
    // >>handle matrix in //
    ////////////////////////
    public void jit_matrix(String s) {
    
        //handle matrix in
        if(getInlet()==0) im.frommatrix(s);
        
    } //jit_matrix end

    ////////////
    // >>STORE //
    ////////////
    public void store(float f,int xfade) {
        if(getInlet()==0) {
        
            if(im==null) error("D4_med_matrix store: there has been no matrix\n");
            if(f<0) {
                error("D4_med_matrix store: frame must be 0 or greater\n");
                return;
            }
            // xfade is a 0/1 flag that scales the crossfade in frame.
            if(xfade<0 || xfade>1) {
                error("D4_med_matrix store: xfade must be 0 (off) or 1 (on)\n");
                return;
            }
            med_frame newframe=add_frame(f,xfade);
            // A null result means the frame number was taken, and the incoming matrix is dropped.
            if(newframe!=null) newframe.jm.frommatrix(im); 
        }
        
    } //store end

    ////////
    //FRAME 
    ///////
    public void frame(float f) { 

        //fail condition
        if(f<0) {
            error("D4_med_matrix: frame needs to be 0 or greater\n");
            return;
        } 
        //calculate the current float frame's representative matrices & xfade
        if(frame_list!=null) {  
            //traverse to correct frame number
            med_frame tmp=frame_list;
            while(tmp.frame<f && tmp.next!=null && tmp.next.frame<=f) tmp=tmp.next;
            // This is false only when f is below the first keyframe. The empty matrix is sent in
            // that case.
            if(tmp.frame<=f && (tmp.next==null || tmp.next.frame>f)) {
                if(tmp.next!=null) {                
                    //return the xfade and output over internal matrix the two keyframes between which this frame resides
                    xfade=tmp.xfade*(f-tmp.frame)/((tmp.next.frame)-tmp.frame);
                    // Outlets fire right to left: xfade, then the second matrix, then the first.
                    // Everything downstream is set before the left outlet triggers.
                    outlet(2,xfade);             //outlet(2) float xfade
                    outlet(1,"jit_matrix",tmp.next.jm.getName()); //outlet(1) optional second matrix 
                    outlet(0,"jit_matrix",tmp.jm.getName());      //outlet(0) out first matrix 
                }
                else {
                    // Past the last keyframe, that keyframe is held with no crossfade.
                    xfade=0;
                    outlet(2,xfade); //outlet(2) float xfade
                    outlet(0,"jit_matrix",tmp.jm.getName()); //outlet(0) out first matrix 
                }
            }
            else {
                xfade=0;
                outlet(2,xfade); //outlet(2) float xfade
                outlet(0,"jit_matrix",empty.getName());  //outlet(0) out first matrix 
            }
            // The frame is remembered only when keyframes exist, so bang recalculates it later.
            frame=f;
        }
        else {
            xfade=0;
            outlet(2,xfade); //outlet(2) float xfade
            outlet(0,"jit_matrix",empty.getName());  //outlet(0) out first matrix 
        }
    } //FRAME end

    ///////////
    //BANG
    //////////
    public void bang() {
        //calc & output current frame
        frame(frame);
    } //BANG end

    ///////////
    //CLEAR
    //////////
    public void clear() {
        //clear all stored frames
        clear_all();
    } //CLEAR end

    ///////////
    //DELETE
    //////////
    /* delete [frame] >> delete keyframe at the given frame */
    public void delete(float f) {
        //delete keyframe at requested frame
        delete_frame(f);
    } //DELETE end

    ///////////
    //READ
    //////////
    public void read(float f) { 
        //reads matrix representations of keyframes from one session folder
        read(String.valueOf(f));
    } //read float end
    
    /**
     * Numeric names become folder names through their string form: 3 gives "3", while a float 3
     * gives "3.0".
     */
    public void read(long l) { 
        //reads matrix representations of keyframes from one session folder
        read(String.valueOf(l));
    } //read long end
 
    public void read(String s) {
        //reads matrix representations of keyframes from one session file
        
        //fail condition
        if(s.length()==0) {
            error("D4_med_matrix read: please indicate session name\n");
            return;
        }
        // Stored frames are cleared before the path is checked, so a failed read leaves no
        // keyframes.
        boolean success=true;
        
        //clear existing frames
        clear_all();

        //construct directory
        String path=getParentPatcher().getFilePath();
        // The session folder sits next to the patcher file, e.g. "/a/b/p.maxpat" with "s1" gives
        // "/a/b/s1/". With no "/" in the path, lastIndexOf gives -1, so the result is just "s1/".
        path=path.substring(0,path.lastIndexOf("/")+1)+s+"/"; 
        outlet(3,"set",path);

        //test read path
        if(!(new File(path)).exists()) {
            error("D4_med_matrix read: no session folder found with the name "+path+"\n");
            success=false;
        }

        //test session.txt
        if(!(new File(path+"session.txt")).exists()) {
            error("D4_med_matrix read: no session file found with the name "+path+"session.txt\n");
            success=false;
            return;
        }
        
        //read session
        if(success) {
            try {
                //read full path,filename
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path+"session.txt")));
                String strLine;
                String[] strElem;

                //read [frame number][space][xfade]
                while ((strLine = br.readLine()) != null)   {
                    strElem=strLine.split(" ");
                    // A repeated frame number in the file returns null, and that line is skipped.
                    med_frame newframe=add_frame(Float.parseFloat(strElem[0]),Integer.parseInt(strElem[1]));
                    if(newframe!=null) {
                    
                        //read file to new matrix & data to frame
                        JitterMatrix f2m=new JitterMatrix();
                        // The file name uses the float's string form, e.g. frame 12 gives
                        // "12.0.jxf". This is the same form write uses, so the names match.
                        f2m.read(path+newframe.frame+".jxf");

                        //copy into the keyframe matrix
                        newframe.jm.frommatrix(f2m);
                   }
                }
                br.close();
            }
            catch(IOException e) {
                error("D4_med_matrix read: unable to open session file "+path+"session.txt\n");
                success=false;
            }
        }
        // Status message "read" with a 1/0 success flag, matching "write" on the same outlet.
        outlet(4,"read",new Atom[] {Atom.newAtom(success)});
        
    } //read end

    ///////////
    //WRITE
    //////////
    public void write(float f) { 
        //writes matrix representations of keyframes into one session folder
        write(String.valueOf(f));
    } //write float end
    
    public void write(long l) { 
        //writes matrix representations of keyframes into one session folder
        write(String.valueOf(l));
    } //write long end
    
    public void write(String s) {
        //writes matrix representations of keyframes into one session folder
        //indicate directory and write corresponding files+list
        
        //exit on no frames
        if(frame_list==null) {
            error("D4_med_matrix write: no stored frames found\n");
            return;
        }
        
        //update session
        if(s.length()==0) {
            //fall back on default
            post("saving nameless session as default\n");
            // An empty name reuses the last written session name, which starts as "default".
            s=session;
        }
        else {
            //store session name for default
            session=s;
        }
        
        //construct directory
        String path=getParentPatcher().getFilePath();
        path=path.substring(0,path.lastIndexOf("/")+1)+s+"/"; 
        boolean success=true;
        
        //create folder if it does not exist
        if(!(new File(path)).exists()) {
            // mkdir creates only the session folder itself. Its parent is the patcher's own
            // folder.
            success=(new File(path)).mkdir();
            if(!success) {
                error("D4_med_matrix write: failed to create a folder "+path+"\n");
                return;
            }
        }
        else {
            //ask for overwrite permission
            if(!overwrite) {
                // On the first write to an existing folder, the flag is set and the method stops.
                // The next write request goes ahead and overwrites.
                error("D4_med_matrix write: warning, overwriting existing folder. Resend the write request to confirm.\n");
                overwrite=true;
                return;
            }
        }
        
        //reset overwrite check
        overwrite=false;

        //start indexing
        med_frame nav=frame_list;
        // session.txt holds one "frame xfade" line per keyframe, in ascending order with no
        // trailing newline, e.g. "0.0 1\n12.5 0". read splits each line on a single space.
        String text="";
        while(nav!=null) {
            //continue text line
            text+=(text!="" ? "\n" : "")+nav.frame+" "+nav.xfade;

            //store matrix as file
            nav.jm.send("write",path+nav.frame+".jxf");
            
            //traverse
            nav=nav.next;
        }
        
        //write session.txt file
        Writer writer = null;
        try { 
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path+"session.txt"), "utf-8"));
            writer.write(text);
        }  
        catch (IOException ex) {
            error("D4_med_matrix write: failed to create a session.txt file\n");
            success=false;
        } 
        finally {
            try {
                // If opening failed, writer is still null. The exception from close is caught here
                // and marks the write as failed.
                writer.close();
            }
            catch (Exception ex) {
                success=false;
            }
        }
        
        //output flag
        outlet(4,"write",new Atom[] {Atom.newAtom(success)});
        
    } //write end

    //////////////
    // >>ADD_FRAME //
    //////////////
    private med_frame add_frame(float f,int xf) {

        ////check for and add frame locally in the stack
        //exit on frame found
        //add frame with frame number

        //empty list
        if(frame_list==null) {
            //create full matrix/float keyframe
            frame_list=new med_frame();
            // Each keyframe owns its own zeroed matrix at the object's size. store and read copy
            // into it.
            frame_list.jm=new JitterMatrix(nplanes,type,x,y); zero(frame_list.jm);
            frame_list.frame=f;
            frame_list.xfade=xf;
            return frame_list;
        }
        
        //add after first frame
        med_frame tmp=frame_list;
        // List rule: frames are strictly ascending and unique. A frame above the head is inserted
        // after the walk. Otherwise it becomes the new head.
        if(tmp.frame<f) {
        
            //traverse to correct frame number
            while(tmp.next!=null && tmp.next.frame<f) tmp=tmp.next;
            
            //last frame
            if(tmp.next==null) {
                //add at end of stack
                tmp.next=new med_frame();
                tmp.next.prev=tmp;
                tmp.next.jm=new JitterMatrix(nplanes,type,x,y); zero(tmp.next.jm);
                tmp.next.frame=f;
                tmp.next.xfade=xf;
                return tmp.next;
            }
            
            //unique
            if(f==tmp.next.frame) {
                // Duplicates return null, and callers skip storing into them.
                error("D4_med_matrix: new frame must have a unique frame number\n");
                return null;
            }
            
            //insert halfway
            else {
                //add mid-stack
                med_frame old_next=tmp.next;
                tmp.next=new med_frame();
                tmp.next.prev=tmp;
                tmp.next.jm=new JitterMatrix(nplanes,type,x,y); zero(tmp.next.jm);
                tmp.next.frame=f;
                tmp.next.xfade=xf;
                tmp.next.next=old_next;
                old_next.prev=tmp.next;
                return tmp.next;
            }
        }
        
        //before current stack
        if(frame_list.frame==f) {
            error("D4_med_matrix: new frame must have a unique frame number\n");
            return null;
        }
        
        //after check
        if(tmp.next!=null && f==tmp.next.frame) {
            error("D4_med_matrix: new frame must have a unique frame number\n");
            return null;
        }
        
        //add at start of stack
        tmp=new med_frame();
        tmp.jm=new JitterMatrix(nplanes,type,x,y); zero(tmp.jm);
        tmp.frame=f;
        tmp.xfade=xf;
        // New head; the old head's prev must point back to it.
        tmp.next=frame_list;
        frame_list.prev=tmp;
        frame_list=tmp;
        return frame_list;
        
    } //ADD_FRAME end
    
    //////////////////////
    // >>DELETE_FRAME //
    /////////////////////
    private void delete_frame(float f) { 
        //remove specified frame if it exists
        if(frame_list==null) {
            error("D4_med_matrix delete: no stored frames found\n");
            return;
        }
        
        //traverse to requested frame
        med_frame tmp=frame_list;
        while(tmp.frame!=f && tmp.next!=null) tmp=tmp.next;
        // Matching uses exact float equality with the stored frame number.
        if(tmp.frame!=f) {
            error("D4_med_matrix delete: no keyframe on requested frame found\n");
            return;
        }
        else if(tmp.frame==f) {
            
            //remove the frame and the matrix 
            if(tmp.prev!=null) tmp.prev.next=tmp.next;
            if(tmp.next!=null) tmp.next.prev=tmp.prev;
            tmp.prev=null;
            // Deleting the head moves the head to the next keyframe. That keyframe's prev was
            // already cleared above.
            if(tmp==frame_list) frame_list=tmp.next;
            else tmp.next=null;
            tmp=null;
        }
    } //DELETE_FRAME end

    //////////
    // >>ZERO //
    /////////
    private void zero(JitterMatrix m) {
        //generate zero matrix
        int[] z=new int[m.getPlanecount()];
        for(int i=0; i<m.getPlanecount(); i++) z[i]=0;
        m.setall(z);
    } //ZERO end

    //////////////
    // >>CLEAR_ALL //
    ///////////// 
    private void clear_all() {
        //clear all stored keyframes
        if(frame_list!=null) {
            // Unlinks every node in both directions, then drops the head.
            med_frame nav=frame_list;
            while(nav!=null) {
                nav.prev=null;
                nav=nav.next;
                if(nav!=null) nav.prev.next=null;
            }
            frame_list=null;
        }
    } //CLEAR_ALL end

    /////////////////////////
    // >>MED_FRAME_CLASS <//
    ////////////////////////
    private class med_frame {
        public float frame=-1;
        public int xfade=0;
        JitterMatrix jm=null;
        med_frame next=null;
        med_frame prev=null;

        public med_frame() {}
    } //MED_FRAME_CLASS end
  
} //main class end
