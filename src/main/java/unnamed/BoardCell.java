package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class BoardCell {
   public int col;
   public int row;
   public int width;
   public int height;
   public int type;
   public Piece piece;

   public BoardCell(int col, int row, int type) {
      this.col = col;
      this.row = row;
      this.width = 2;
      this.height = 2;
      this.type = type;
      this.piece = null;
   }

   public final void setPosition(int col, int row) {
      this.col = col;
      this.row = row;
      this.syncPiece();
   }

   /**
    * writeByte keeps only the low 8 bits, so col, row and type must stay within -128 to 127. A -1
    * byte marks an empty cell.
    */
   public final void write(DataOutputStream stream) throws Exception {
      stream.writeByte(this.col);
      stream.writeByte(this.row);
      stream.writeByte(this.type);
      if(this.piece != null) {
         this.piece.write(stream);
      } else {
         stream.writeByte(-1);
      }

   }

   public static BoardCell read(DataInputStream stream) throws Exception {
      BoardCell cell;
      (cell = new BoardCell(stream.readByte(), stream.readByte(), stream.readByte())).piece = Piece.read(stream);
      return cell;
   }

   private void syncPiece() {
      if(this.piece != null) {
         // Cells are 48 px. With width 2, col 3 and row 2 give x = 145 and y = 96 + 2 - 4 = 94.
         int x = this.col * 48 + this.width / 2;
         int y = this.row * 48 + this.height - 4;
         this.piece.posX = x;
         this.piece.posY = y;
         this.piece.updateBounds();
      }

   }
}
