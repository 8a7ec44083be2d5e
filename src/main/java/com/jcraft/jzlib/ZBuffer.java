package com.jcraft.jzlib;

@Deprecated
public class ZBuffer {

  public String message;
  Checksum checksum;
  Deflate stream;
  Inflate inflater;

  public byte[] inputBuffer;
  public int inputOffset;
  public int available;
  public long totalRead;

  public byte[] outBuffer;
  public int outOffset;
  public int outAvailable;
  public long totalWritten;
  public ZBuffer(){
    this(new Adler32());
  }
  public ZBuffer(Checksum checksum){
    this.checksum = checksum;

  }
  public int decode(int length){
    if(inflater==null) return -2;
    return inflater.inflate(length);
  }
  public int inflate(int flush){
    if(stream==null) return -2;
    return stream.deflate(flush);
  }

  public boolean isFinished(){ return false; }

  int readBytes(byte[] foo, int start, int len){
    int len_to_copy = (available<=len) ? available : len;
    if(len_to_copy==0)
      return 0;

    available-=len_to_copy;
    if(stream.wrap!=0){
      checksum.update(inputBuffer, inputOffset, len_to_copy);
    }
    System.arraycopy(inputBuffer, inputOffset, foo, start, len_to_copy);
    inputOffset+=len_to_copy;
    totalRead+=len_to_copy;
    return len_to_copy;
  }
  public int flush(){
    return 0;
  }

  public void setInput(byte[] buf, int start, int len, boolean append){
    if(len<=0 && append && inputBuffer!=null)
      return;
    if(available>0 && append){
      byte[] foo = new byte[available+len];
      System.arraycopy(inputBuffer, inputOffset, foo, 0, available);
      System.arraycopy(buf, start, foo, available, len);
      inputBuffer = foo;
      inputOffset = 0;
      available+=len;
    }
    else{
      inputBuffer = buf;
      inputOffset = start;
      available=len;
    }
  }
  public void setOutput(byte[] buf, int start, int len){
    outBuffer=buf;
    outOffset=start;
    outAvailable=len;
  }
  void flushOutput() {
    int cc=this.stream.pending;
    if(cc>outAvailable){
      cc=outAvailable;
    }
    if(cc==0)
      return;
    if(this.stream.pending_buf.length<=this.stream.pending_out
       ||
       outBuffer.length<=outOffset
       ||
       this.stream.pending_buf.length<(this.stream.pending_out+cc)
       ||
       outBuffer.length<(outOffset+cc)){
      int x=0;
    }
    System.arraycopy(this.stream.pending_buf, this.stream.pending_out,
		     outBuffer, outOffset, cc);
    outOffset+=cc;
    this.stream.pending_out += cc;
    totalWritten += cc;
    outAvailable-=cc;
    this.stream.pending -= cc;
    if(this.stream.pending==0){
      this.stream.pending_out=0;
    }
  }
  public void release(){
    inputBuffer=null;
    outBuffer=null;
    message=null;;
  }
}
