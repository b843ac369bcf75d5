package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class BoardCell {
   public int x;
   public int y;
   public int width;
   public int height;
   public int style;
   public GameObject object;

   public BoardCell(int x, int y, int style) {
      this.x = x;
      this.y = y;
      this.width = 2;
      this.height = 2;
      this.style = style;
      this.object = null;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
      this.syncObject();
   }

   /**
    * writeByte keeps only the low 8 bits, so x, y and style must stay within -128 to 127. A -1
    * byte marks an empty cell.
    */
   public final void write(DataOutputStream stream) throws Exception {
      stream.writeByte(this.x);
      stream.writeByte(this.y);
      stream.writeByte(this.style);
      if(this.object != null) {
         this.object.write(stream);
      } else {
         stream.writeByte(-1);
      }

   }

   public static BoardCell read(DataInputStream stream) throws Exception {
      BoardCell cell = new BoardCell(stream.readByte(), stream.readByte(), stream.readByte());
      cell.object = GameObject.read(stream);
      return cell;
   }

   private void syncObject() {
      if(this.object != null) {
         // Cells are 48 px. With width 2, cell 3, 2 gives x = 145 and y = 96 + 2 - 4 = 94.
         int x = this.x * 48 + this.width / 2;
         int y = this.y * 48 + this.height - 4;
         this.object.x = x;
         this.object.y = y;
         this.object.updateBounds();
      }

   }
}
