/*
 * Builds modal panels through static factories: a letter entry field, a text label with an
 * optional piece icon, or a lone close icon. Each factory adds its children and then calls setup,
 * which stores the mode and option flags, places the panel, marks it open and sets its soft keys.
 * When a key closes the panel, handleKey turns it into the code menuMode + key and sends that to
 * GameState. Text typed into the entry field is copied to the static selectedText before the panel
 * closes, so it can still be read afterwards.
 */
package unnamed;

public final class MenuScreen extends Container {
   /**
    * Written only by handleKey on key 15 when the panel has an entry field; the last value stays
    * until it is overwritten.
    */
   public static String selectedText;
   public int menuMode;
   /**
    * Passed to setSoftKeys and used by handleKey to resolve key 5 into a concrete key.
    */
   private int optionFlags;
   public TextLabel labelField;
   public LetterEntryField textField;
   public IconView closeItem;

   private MenuScreen(String title) {
      super((byte)3, title);
      this.modal = true;
   }

   /**
    * Only the entry field is added, and the option flags are fixed at 32770 whatever the caller
    * wants.
    */
   public static MenuScreen createInput(String title, String message, int mode, int maxLength, String initialText, boolean masked) {
      MenuScreen screen = new MenuScreen(title);
      screen.textField = new LetterEntryField(initialText, maxLength, masked);
      screen.addChild(screen.textField);
      screen.setup(mode, 32770);
      return screen;
   }

   public static MenuScreen createWithImage(String title, String message, int mode, int flags, GameObject piece) {
      MenuScreen screen = new MenuScreen(title);
      if(piece != null) {
         screen.addChild(new IconView(piece));
      }

      // The label is 192 px wide and is added after the optional icon, so it follows the icon in
      // the child list.
      screen.labelField = new TextLabel(message, 192, 1, (byte)1);
      screen.addChild(screen.labelField);
      screen.setup(mode, flags);
      return screen;
   }

   public static MenuScreen createTitled(String title, String message, int mode) {
      return createWithImage(title, message, mode, 24, null);
   }

   public static MenuScreen createBordered(String title, String message, int mode) {
      return createWithImage(title, message, mode, 8448, null);
   }

   public static MenuScreen createIconScreen(String title, GameObject piece) {
      int textId;
      // Types below 70 map to text 199 + (type - 31): type 31 gives 199 and type 40 gives 208.
      // Type 94 picks 195 or 194 depending on item 85.
      if(piece.type >= 70) {
         if(piece.type == 94) {
            textId = GameWorld.hasItem(85)?195:194;
         } else {
            textId = GameWorld.textIndex(piece.type, 2);
         }
      } else {
         textId = 199 + (piece.type - 31);
      }

      // Mode 512 and flags 1, with the piece itself shown as the icon above the text.
      return createWithImage(title, TextTable.text(textId), 512, 1, piece);
   }

   public static MenuScreen createEmpty() {
      MenuScreen screen = new MenuScreen(null);
      screen.closeItem = new IconView((byte)8);
      screen.addChild(screen.closeItem);
      // GameState is switched to state 1 only after setup has already marked this panel open.
      screen.setup(3840, 1);
      GameState.setState(1);
      return screen;
   }

   public static MenuScreen createLabel(String title, String message) {
      return createWithImage(title, message, 512, 32, null);
   }

   public static MenuScreen createDisplay(String title, String message) {
      return createWithImage(title, message, 512, 32, null);
   }

   private void setup(int mode, int flags) {
      this.menuMode = mode;
      this.optionFlags = flags;
      // Children are laid out against the full content height before the panel bounds are chosen.
      this.layoutChildren(GameState.contentHeight);
      Widget parent;
      // Opens below an already open parent panel, otherwise over the whole content area.
      if((parent = this.previousScreen()) != null && parent.state == 1) {
         // Fills the space left under the parent: with contentTop 20, contentHeight 280, parent
         // top 20 and height 100, the panel starts at y 120 and is 180 px tall.
         this.setBounds(0, parent.top + parent.height, 240, GameState.contentTop + GameState.contentHeight - parent.top - parent.height);
      } else {
         this.setBounds(0, GameState.contentTop, 240, GameState.contentHeight);
      }

      // A state of 1 marks the panel as open. openHeight starts at 0, and onClose refreshes
      // children only once openHeight matches height.
      this.state = 1;
      this.openHeight = 0;
      this.updateSoftKeys();
      GameWorld.dirty = true;
   }

   /**
    * Returns false if the panel is not open, or on key 0 when the close icon consumes a confirm.
    * Otherwise it closes the panel and returns true.
    */
   public final boolean handleKey(int key) {
      if(!this.isOpen()) {
         return false;
      } else {
         if(key == 0) {
            GameScreen.dialogIndex = 0;
            if(this.closeItem != null && this.closeItem.consumeConfirm()) {
               return false;
            }
         }

         if(key == 5) {
            // Key 5 is mapped through the right-hand command bits. If none are set, all option
            // flags are used instead.
            int flags = this.optionFlags & GameState.RIGHT_COMMANDS;
            if(flags == 0) {
               flags = this.optionFlags;
            }

            key = SoftKeyMap.resolve(flags);
         }

         if(this.textField != null && key == 15) {
            selectedText = this.textField.getText();
         }

         if(this.menuMode == 4608 && key == 13) {
            MainMenu.show();
         }

         if(this.menuMode == 4608 && key == 8) {
            new GameScreen(121);
         }

         // The panel is closed before the dispatch, and the dispatch uses the mode saved earlier.
         // For example, mode 512 with key 3 sends 515, and only then is the mode reset to 256.
         this.state = 0;
         GameState.dispatch(this.menuMode + key);
         this.menuMode = 256;
         GameState.closeMenu();
         GameState.refresh();
         return true;
      }
   }

   public final void onClose() {
      super.onClose();
      if(this.openHeight == this.height) {
         for(ChildItem child = this.firstChild; child != null; child = child.next) {
            child.update();
         }

      }
   }

   /**
    * A closed panel leaves the soft keys untouched and reports false.
    */
   public final boolean updateSoftKeys() {
      if(this.state == 0) {
         return false;
      } else {
         this.setSoftKeys(this.optionFlags);
         return true;
      }
   }
}
