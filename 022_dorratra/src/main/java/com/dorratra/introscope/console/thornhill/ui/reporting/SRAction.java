/*
 * Base Swing action for the smart reporting GUI, whose nested subclasses each map one command to a
 * method on SmartReportGUI. Constructors take the label, mnemonic and tooltip from localized
 * message strings. actionPerformed is final and does all dispatching: Cut, Copy and Paste act on a
 * text component when one is the event source, and every other case calls doAction on the GUI.
 * Connection and reporting failures from doAction are logged to a shared feedback channel and
 * shown as a server access error dialog over the GUI's dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.reporting.common.IReportElementUIProvider;
import com.dorratra.reporting.common.ReportingException;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.text.JTextComponent;

/**
 * SRAction:  Defines action commands for the Smart Reporting GUI 
 */
abstract class SRAction extends AbstractAction {
   /**
    * Icons are loaded once, when the class is initialized, and shared by every instance.
    */
   static ImageIcon cutIcon = IconMgr.get("com/dorratra/images/Cut_16.png"); 
   static ImageIcon copyIcon = IconMgr.get("com/dorratra/images/Copy_16.png");
   static ImageIcon pasteIcon= IconMgr.get("com/dorratra/images/Paste_16.png");
   static ImageIcon moveUpIcon = IconMgr.get("com/dorratra/images/uparrow.png");
   static ImageIcon moveDownIcon= IconMgr.get("com/dorratra/images/downarrow.png");
   /**
    * One feedback channel serves all actions for logging failures.
    */
   private static IModuleFeedbackChannel fModuleFeedback = new ApplicationFeedback("Workstation", "Reporting", false);

   public static class  NewElement extends SRAction {
      private static final long serialVersionUID = -8782629271860701244L;
      IReportElementUIProvider provider;

      /**
       * Label and tooltip come from the provider; an icon is set only when the provider supplies a
       * resource URL.
       */
      public NewElement(SmartReportGUI gui, IReportElementUIProvider provider) {
         super(gui, provider.getLabel());
         this.provider = provider;
         setTooltip(provider.getToolTip());
         URL iconURL = provider.getIconResource();
         if(iconURL != null) {
            setIcon(IconMgr.get(provider.getIconResource()));
         }
      }

      @Override
      public void doAction(SmartReportGUI parent) {
         // Each run asks the provider for a fresh element, so repeated clicks add separate
         // elements.
         parent.addElement(provider.createElement(), provider.getLabel());
      }
   }

   public static  class Apply extends SRAction {
      private static final long serialVersionUID = -4849113798380308057L;

      public Apply(SmartReportGUI gui) {
         super(gui,  Messages.getString("Action.SaveCommand"), Messages.getString("Action.SaveMnemonic"), Messages.getString("SRAction.ApplyTT"));
      }

      @Override
      public void doAction(SmartReportGUI parent) throws ConnectionException {
         parent.applyChanges();
      }
   }
   
   public static  class Revert extends SRAction {
      public Revert(SmartReportGUI gui) {
         super(gui, Messages.getString("Action.RevertCommand"), Messages.getString("Action.RevertMnemonic"), Messages.getString("SRAction.RevertTT"));
      }

      @Override
      public void doAction(SmartReportGUI parent) throws ConnectionException {
         parent.revertChanges();
      }
   }
   
   public static  class Close extends SRAction {

      private static final long serialVersionUID = -1842588296877771735L;

      public Close(SmartReportGUI gui) {
         super(gui, Messages.getString("SRAction.CloseLabel"), Messages.getString("SRAction.CloseMnemonic"),  Messages.getString("SRAction.CloseTT"));
      }

      @Override
      public void doAction(SmartReportGUI parent) throws ConnectionException {
         parent.cancel();
      }
   }

   public static  class Ok extends SRAction {

      private static final long serialVersionUID = 1429620653049975409L;

      public Ok(SmartReportGUI gui) {
         super(gui, Messages.getString("SRAction.OkLabel"), Messages.getString("SRAction.OkMnemonic"),  Messages.getString("SRAction.OkTT"));
      }

      @Override
      public void doAction(SmartReportGUI parent) throws ConnectionException {
         parent.accept();
      }
   }
   
   public static class Cut extends SRAction {
      private static final long serialVersionUID = 4461485505492965909L;
      public Cut(SmartReportGUI gui) {
         super(gui, Messages.getString("Action.CutCommand"), Messages.getString("Action.CutMnemonic"), Messages.getString("SRAction.CutTT"));
         // This flag sends a Cut raised from a text component to doTextAction; from any other
         // source the action falls to doAction, which removes the selected report element.
         isTextComponent = true;
         setIcon(cutIcon);
      }

      @Override
      void doTextAction(JTextComponent c) {
         c.cut();
      }

      @Override
      public void doAction(SmartReportGUI parent) {
         parent.deleteElement();
      }
   }

   public static  class MoveUp extends SRAction {
      private static final long serialVersionUID = 7895533971920258901L;
      public MoveUp(SmartReportGUI gui) {
         super(gui, Messages.getString("SRAction.MoveUpCommand"), Messages.getString("SRAction.MoveUPMnemonic"), Messages.getString("SRAction.MoveNote"));
         setIcon(moveUpIcon);
      }

      @Override
      public void doAction(SmartReportGUI parent) {
         parent.moveElementUp();
      }
   }

   public static  class MoveDown extends SRAction {
      private static final long serialVersionUID = -7717691953277648019L;
      public MoveDown(SmartReportGUI gui) {
         super(gui, Messages.getString("SRAction.MoveDown"), Messages.getString("SRAction.MoveDownMnemonic"), Messages.getString("SRAction.MoveDownNote"));
         setIcon(moveDownIcon);
      }

      @Override
      public void doAction(SmartReportGUI parent) {
         parent.moveElementDown();
      }
   }

   public static class Copy extends SRAction {
      private static final long serialVersionUID = 5922302209546315320L;
      public Copy(SmartReportGUI gui) {
         super(gui, Messages.getString("Action.CopyCommand"), Messages.getString("Action.CopyMnemonic"), Messages.getString("SRAction.CopyTT"));
         isTextComponent = true;
         setIcon(copyIcon);
      }

      @Override
      void doTextAction(JTextComponent c) {
         c.copy();
      }

      @Override
      public void doAction(SmartReportGUI parent) {
         parent.copyElement();
      }
   }

   public static class Paste extends SRAction  {
    private static final long serialVersionUID = 7727774413083054038L;
    public Paste(SmartReportGUI gui) {
         super(gui, Messages.getString("Action.PastCommand"), Messages.getString("Action.PastMnemonic"), Messages.getString("SRAction.PasteTT"));
         isTextComponent = true;
         setIcon(pasteIcon);
      }

      @Override
      void doTextAction(JTextComponent c) {
         c.paste();
      }
      
      @Override
      public void doAction(SmartReportGUI parent) {
         parent.pasteElement();
      }
   }

   /**
    * True only for Cut, Copy and Paste, the three actions that override doTextAction.
    */
   boolean isTextComponent = false;

   abstract void doAction(SmartReportGUI parent) throws ConnectionException, ReportingException;
   
   /**
    * Final, so no subclass can bypass the error handling. For example, Copy raised with a
    * JTextField as source copies that field's selected text, while Copy from a menu item, whose
    * source is not a text component, calls copyElement.
    */
   public final void actionPerformed(ActionEvent e) {
      try {
         Object o = e.getSource();
         if (isTextComponent && o instanceof JTextComponent) {
            doTextAction((JTextComponent) o);
         } else {
            doAction(parent);
         }
      } catch (ConnectionException connectionError) {
         fModuleFeedback.error("Error accessing server.", connectionError);
         GUIUtils.errorMsg(parent.getGenericServices(), Messages.getString("Action.ServerAccessError"), parent.getDialog());
      } catch (ReportingException reportingError) {
         GUIUtils.errorMsg(parent.getGenericServices(), Messages.getString("Action.ServerAccessError"), parent.getDialog());
         fModuleFeedback.error("Error accessing server.", reportingError);
      }
   }

   /**
    * Default does nothing; only actions with isTextComponent set can reach it.
    */
   void doTextAction(JTextComponent c) {
     
   }

   /**
    * Private constructors remain callable from the nested subclasses, so no class outside this one
    * can extend it.
    */
   private SRAction(SmartReportGUI parent, String label) {
      this.parent = parent;
      putValue(Action.NAME, label);
   }

   private  SRAction(SmartReportGUI parent, String label, String mnemonic, String toolTip) {
      this(parent, label);
      setTooltip(toolTip);
      // The first character's numeric value becomes the mnemonic key, so 'S' gives 83; an empty
      // mnemonic string throws StringIndexOutOfBoundsException here.
      putValue(Action.MNEMONIC_KEY, new Integer(mnemonic.charAt(0)));
   }

   void setTooltip(String tooltip) {
      putValue(Action.SHORT_DESCRIPTION, tooltip);
   }

   void setIcon(Icon icon) {
      putValue(Action.SMALL_ICON, icon);
   }
   
   /**
    * Set once by the constructor; every doAction receives it, and the error dialogs use its
    * services and dialog.
    */
   private SmartReportGUI parent;
}
