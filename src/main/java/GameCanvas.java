import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, CommandListener { //定义一个游戏类
  // soft key commands
  private Command		leftCommand;
  private Command		rightCommand;

  private static final Font font       	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static final int  fontHeight 	= font.getHeight();

  private boolean		dialogActive	= false;				// currently displaying dialog
  private byte			bannerId		= -1;					// current indexed banner number
  private Image			bannerImage;							// current banner image
  
  // game map
  private Image[]		tileImages;								// tile images
  private byte[]        drawOrder;                           	// sprite draw order
  public  byte          mapWidth;                            	// tiles
  public  byte          mapHeight;
  public  short			scrollX;
  private short         lastScrollX;							// scroll offset of the last map render
  public  short			scrollY;
  public  byte[][]      groundMap;								// ground layer map
  public  byte[][]      topMap;                              	// foreground layer map
  private Image      	mapImage;
  private Image     	mapBuffer;
  
  // game map state
  public  static int	heldKey;                          		// key currently held
  public  static int    releasedKey;                         	// last released key
  public  static int	keyDelay;
  private static int	cursor;                        			// menu item cursor position
  public  static int    tick;                          			// screen counter

  private static int	screen;        							// screen ID
  public  static byte	stage;             					  	// current stage ID
  
  // game images
  private Image 		titleImage;                         	// logo image
  private Image 		storyImage;                         	// story background image
  
  private Image      	dialogPortrait;
  
  public  Sprite[]		actors;              					// sprites
  
  // 事件部分
  private byte			actorCount;                         		// active sprite count
  private byte			eventCount;                       			// active event count
  private byte[/* event */][/* condition */][/* operator */]	eventConditions;	// event preconditions
  private byte[/* event */][/* action */][/* operator */]	eventActions;  		// event actions 
  private boolean[]		eventDone;                         			// event completion status
  
  // 对话部分
  private char[]		textChars;                          		// script characters
  private short[]		textOffsets;                       			// script line offsets in textChars
  private short[]		textLengths;                        		// script length
  private String        dialogText;                         		// dialog text
  private byte          dialogFace;                        			// dialog sprite

  // 线程部分
  private Thread		gameThread;                        			// game thread
  private Player        music;										// background music

  private boolean       justShown;                          		// set by showNotify()
  private boolean       paused;                            			// 是否暂停
  
  // PNG file header 和 footer
  private static final byte[] pngHeader={(byte)0x89,(byte)0x50,(byte)0x4E,(byte)0x47,(byte)0x0D,(byte)0x0A,(byte)0x1A,(byte)0x0A,
		  								 (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x0D,(byte)0x49,(byte)0x48,(byte)0x44,(byte)0x52,
		  								 (byte)0x00,(byte)0x00}; 
  private static final byte[] pngFooter={(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x49,(byte)0x45,(byte)0x4E,(byte)0x44,
		  								 (byte)0xAE,(byte)0x42,(byte)0x60,(byte)0x82};

  // loading state
  public  boolean   	needInit = true;
  private int           loadProgress = 0;
  private boolean 		loadDone = false;
  public  static short[] sinTable = null;					// integer sin lookup table

  // constructor
  public GameCanvas() { //全局变量赋值
    // All images share one try block, so one that fails to load leaves the ones after it, and the
    // sine table, unset.
    try {
      titleImage = Image.createImage("/l0.png");
      storyImage = Image.createImage("/s1.png");
      butImage = Image.createImage("/but.png");
      textImage = Image.createImage("/text.png");
      frameImage = Image.createImage("/frame.png");
      shadow0 = Image.createImage("/shw0.png");
      shadow1 = Image.createImage("/shw1.png");
      hudImage = Image.createImage("/h0.png");
      
      screen = LOGO;
      
      initSinTable();
    } catch (Exception e) {
      e.printStackTrace();
    }

    Licence.init();
    setCommandListener(this);
  }
  
  // 游戏开始控制部分
  public final void runSplash() {
	  try {
		      // wait #1: first logo
		      synchronized (titleImage) {
		    	  // A timed wait pauses the splash for up to 1.5 s. titleImage is replaced before
		    	  // the second wait, so each wait locks a different object.
		    	  titleImage.wait(1500);
		      }

		      // second logo, shown with the wipe effect
		      titleImage = Image.createImage("/l1.png");
		      cursor = 1;
		      repaint();

		      // wait #2: logo
		      synchronized (titleImage) {
		    	  titleImage.wait(4500);
		      }

		      // start intro
		      setScreen(STORY);
		      // The story starts with its text already 21 px into the scroll.
		      tick = 21;
		      titleImage = null;
	} catch (IOException e) {
		e.printStackTrace();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
  }
  
  /**
   * Overrides Canvas.paint() <tt>paint</tt> function.
   *
   * @param g graphics device
   */
  public final void paint(Graphics g) { //重要函数——Paint，图形显示
	// registration pages shown over the game screens
    if (Licence.checking && (screen==GAME || screen==DIALOG) && !paused) {
      // Licence pages are 1-based, so page 1 is pages[0]. Text is wrapped to 112 px inside the 128
      // px screen.
      String[] strArray = Licence.wrapText(Licence.pages[Licence.pageIndex - 1], font, 112);

      g.setClip(0, 0, 128, 110);
      g.setColor(0x00000);
      g.fillRect(0, 0, 128, 110);
      g.setColor(0xFFFFFF);
      g.setFont(font);

      for (int j = strArray.length - 1; j >= 0; j--) {
        g.drawString(strArray[j], 64, 8+j*(font.getHeight()+3), Graphics.TOP | Graphics.HCENTER);
      }

      // pageTicks counts paints. Only after more than 20 of them does ready let keyPressed
      // register a press.
      Licence.pageTicks++;

      if (Licence.pageTicks > 4*5) {
        Licence.ready = true;
      }
      
      // continue registration check
      if (Licence.checking && Licence.pressed && Licence.ready) {
        paused = true;
        Licence.checking = false;
        Licence.ready = false;
        Licence.pageTicks = 0;
        
        // 是否有效性确认
        if (!Licence.verify("11823", "51153")) {
          // When the check fails the game returns to the title at stage 0. Lowering pageIndex
          // below 1 lets drawActors set page 1 again.
          stage = 0;
          
          Licence.pageIndex--;
          
          // a dialog the page was shown over no longer holds the game thread
          dialogActive = false;
          setScreen(TITLE);
          return;
        }
        
        // start application
        Licence.start();
      }
      
      return;
    }
	
    g.setFont(font);
    
    if (!paused) {
    	switch (screen) {
    		case LOGO:
    			drawSplash(g);
    			break;
    		case STORY:
    			drawStory(g);
    			break;
    		case TITLE:
    			drawMenu(g);
    			break;
    		case SOUND:
    			drawSoundOption(g);
    			break;
    		case HELP:
    			drawHelp(g);
    			break;
    		case INFO:
    			drawCredits(g);
    			break;
    		case GAME:
    			// The scene is drawn only while bannerId is 0. EVBANNER actions set it and
    			// loadGame resets it.
    			if (bannerId == 0) {
                     drawGame(g);
    			}
             	break;
    		case DIALOG:
    			// bannerId 0 draws the scene once and switches to -1. After that the scene is
    			// drawn again only after showNotify.
    			if (bannerId == 0 || (bannerId == -1 && justShown)) {
    				drawGame(g);
    				
    				bannerId = -1;
    			} else if (bannerId != -1) {
	    			// A banner image is drawn once and then dropped to save memory. After a hide
	    			// and show it is reloaded from /b<id>.png.
	    			if (bannerImage != null) {
	                    g.drawImage(bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	                    bannerImage = null;
	    			} else if (justShown) {
	    				justShown = false;
	                     
	    				try {
	    					bannerImage = Image.createImage("/b" + Integer.toString(bannerId) + ".png");
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
	                     
	    				if (bannerImage != null) {
	    					g.drawImage(bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    				}
	                     
	                    // allow for memory recovery
	    				bannerImage = null;
	    			}
    			}
    			
                drawDialog(g);
    			break;
    		case LOADING:
    			drawLoading(g);
    			setSoftKeys(" ", " ");
    			break;
    		case CONFIRM:
    			drawConfirm(g);
    			break;
    		case OPTION:
    			if (justShown) {
    				justShown = false;
    				drawGame(g);
    			}
    			
    			drawPauseMenu(g);
    			break;
		}
    	
	    if (justShown) {
	    	justShown = false;
	    	return;
	    }
    	// 暂停状态
    }else {
    	g.setColor(0x00000);
		g.fillRect(0, 0, 128, 110);

		g.setColor(0xFFFFFF);
		// The shift binds more weakly than the minus, so this is (128 - width) / 2.
		g.drawString("游戏暂停中 ......", 128 - font.stringWidth("游戏暂停中......") >> 1, 55, Graphics.TOP | Graphics.LEFT);
		
		setSoftKeys("  ", "返回");
    }
  }
  
  // 走马灯游戏背景介绍
  private void drawStory(Graphics g) {
	  if (cursor == 0) {
		  // 背景图片
		  if (storyImage != null) {
			  g.drawImage(storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		  }
		  // 故事介绍
		  String str = "1945\u5e74\uff0c\u4e8c\u6218\u65e5\u672c\u65e0\u6761\u4ef6\u6295\u964d\uff0c\u51c6\u5907\u4ece\u4e1c\u5357\u4e9a\u64a4\u519b\uff0c\u65e5\u672c\u5c06\u4e07\u5428\u7ea7\u5de8\u8f6e\u201c\u963f\u6ce2\u4e38\u201d\u4f5c\u4e3a\u8fd0\u9001\u7269\u8d44\u7684\u8d27\u8239\uff0c\u5728\u4e1c\u5357\u4e9a\u63a0\u593a\u800c\u6765\u7684\u8d22\u5bcc\u4e5f\u5373\u5c06\u968f\u7740\u8fd9\u8258\u5de8\u8f6e\uff0c\u6f02\u6d0b\u800c\u53bb\u4e86......1945\u5e743\u670828\u65e5\uff0c\u201c\u963f\u6ce2\u4e38\u201d\u5728\u65b0\u52a0\u5761\u88c5\u8f7d\u4e86\u4ece\u4e1c\u5357\u4e9a\u4e00\u5e26\u64a4\u9000\u7684\u5927\u6279\u65e5\u672c\u4eba\u9a76\u5411\u65e5\u672c\u30024\u67081\u65e5\u5348\u591c\u65f6\u5206\uff0c\u8be5\u8239\u884c\u81f3\u4e2d\u56fd\u798f\u5efa\u7701\u725b\u5c71\u5c9b\u4ee5\u4e1c\u6d77\u57df\uff0c\u88ab\u6b63\u5728\u8be5\u6d77\u57df\u5de1\u822a\u7684\u7f8e\u519b\u6f5c\u6c34\u8230\u88ad\u51fb\uff0c3\u5206\u949f\u540e\u8fc5\u901f\u6c89\u6ca1\uff0c\u7f8e\u519b\u4e3a\u4f55\u653b\u51fb\u65e5\u672c\u8d27\u8f6e\u5462\uff1f\u79d8\u5bc6\u4e5f\u968f\u7740\u6c89\u8239\u6df9\u6ca1\u6d77\u5e95......\u201c\u963f\u6ce2\u4e38\u201d\u53f7\u4e0a2009\u4eba\u53ea\u6709\u4e09\u7b49\u53a8\u5e08\u4e0b\u7530\u52d8\u592a\u90ce\u4e00\u4eba\u751f\u8fd8\uff0c2008\u6761\u751f\u547d\u6c38\u6c89\u6d77\u5e95\u30028\u5929\u540e\uff0c\u65e5\u672c\u6ca1\u6709\u89c1\u5230\u5f52\u822a\u7684\u201c\u963f\u6ce2\u4e38\u201d\uff0c\u901a\u8fc7\u4e2d\u7acb\u56fd\u8fc5\u901f\u5c31\u8fd9\u4e00\u4e8b\u4ef6\u5411\u7f8e\u56fd\u653f\u5e9c\u53d1\u51fa\u8d28\u8be2\u3002\u201c\u963f\u6ce2\u4e38\u201d\u7a76\u7adf\u662f\u4e00\u8258\u4ec0\u4e48\u6837\u7684\u8239\u5462\uff1f\u4e3a\u4ec0\u4e48\u5b83\u7684\u6c89\u6ca1\u4f1a\u5f15\u53d1\u8fd9\u4e48\u5927\u7684\u53cd\u54cd\u5462\uff1f\u65f6\u81f3\u4eca\u65e5\uff0c\u56f4\u7ed5\u7740\u5b83\u4f9d\u7136\u5b58\u6709\u8bb8\u591a\u672a\u89e3\u7684\u8c1c\u56e2......";
		  // Lines hold 7 characters, and the count is rounded up so a short tail gets its own
		  // line.
		  int len = (str.length()%7 == 0 ? str.length()/7 : str.length()/7+1);
		  g.setClip(0, 18, 128, 74);
		  
		  for (int j = 0; j < len; j++) {
			  // Lines are 18 px apart and rise one pixel per tick. Lines outside 0..186 are
			  // skipped.
			  int dy = 110-tick+j*18;
			  
			  if (dy <= 0 || dy >= 186) {
				  continue;
			  }
			  
			  int v;
			  
			  if (dy > 55) { // fade in below the middle line
				  // Below the middle line brightness rises as the line moves up. At dy 100 it is
				  // 25 and at dy 56 it is 135, clamped to 0..255.
				  v = 5*(110-dy)/2;
				  
				  if (v > 0xFF) {
					  v = 0xFF;
				  }
				  
				  if (v < 0) {
					  v = 0;
				  }
				  
				  g.setColor(v, v, v);
			  } else if (dy == 55) {
				  g.setColor(0xFFFFFF);
			  } else { // fade out above the middle line
				  // Above the middle line brightness falls again. At dy 20 it is 255 - 87 = 168.
				  v = 0xFF - 5*(55-dy)/2;
				  
				  if (v < 0) {
					  v = 0;
				  }
				  
				  if (v > 0xFF) {
					  v = 0xFF;
				  }
				  
				  g.setColor(v, v, v);
			  }
			  
			  if (j < len-1) {
				  g.drawString(str.substring(j*7, 7+j*7), 64, 110-tick+j*18, Graphics.TOP | Graphics.HCENTER);
			  }else {
				  g.drawString(str.substring(j*7), 64, 110-tick+j*18, Graphics.TOP | Graphics.HCENTER);
			  }
		  }
		  
		  // Once the last line has scrolled above the top, the title text animation starts. The
		  // run loop then adds 4 per tick until 108.
		  if (110-tick+(len-1)*18 < 0) {
			  cursor = 1;
			  tick = 0;
		  }
		  
		  g.setClip(0, 0, 128, 110);
	  }else {
		  g.setColor(0x000000);
		  g.fillRect(0, 0, 128, 110);
		  
		  g.setColor(0xFE0606);
		  // Both words slide in from the edges and stop at x 59, 10 px either side of the centre.
		  g.drawString("北京", (tick > 59 ? 59 : tick), 55, Graphics.TOP | Graphics.RIGHT);
		  g.drawString("攻略", 128 - (tick > 59 ? 59 : tick), 55, Graphics.TOP | Graphics.LEFT);
	}
	  setSoftKeys("跳过", " ");
  }


  // 画logo图案，cursor=1时使用波浪擦除效果
  private void drawSplash(Graphics g) {
	// 背景图片填充
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, 128, 110);
	// logo图片居中
	  if (titleImage != null && cursor != 1) {
		  // Same precedence as elsewhere: (128 - width) >> 1 centres the logo.
		  g.drawImage(titleImage, 128 - titleImage.getWidth() >> 1, 110 - titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);  
	  }else if (cursor == 1 && titleImage != null) {
		  drawWipe(g, tick, 30, titleImage, (128-titleImage.getWidth())/2, (110-titleImage.getHeight())/2);
	  }
  }
  
  // 主菜单
  private void drawMenu(Graphics g) {
	  // 背景
	  if (menuImage != null) {
	    g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	  }
	  // 当前菜单项文字
	  if (textImage != null) {
		  // The menu text image holds six labels stacked vertically. The clip shows one sixth of
		  // it and cursor shifts the image up to pick the label.
		  g.setClip((128 - textImage.getWidth()) / 2, 93, textImage.getWidth(), textImage.getHeight() / 6);
		  g.drawImage(textImage, (128 - textImage.getWidth()) / 2, 93-cursor*textImage.getHeight()/6, Graphics.TOP | Graphics.LEFT);
	  }
	  // 左右箭头闪动
	   int offset = tick % 4 > 1 ? 1 : 0;
	  
	   // The arrows move 1 px outward on two frames out of every four.
	   g.setClip(6-offset, 95, 6, 9);
	   
		if (butImage != null) {
			g.drawImage(butImage, 6-offset, 95, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip(116 + offset, 95, 6, 9);
		
		if (butImage != null) {
			g.drawImage(butImage, 116 + offset-6, 95, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip(0, 0, 128, 110);
	  
	  setSoftKeys("确定", " ");
  }
  
  // 确认删除信息
  private void drawConfirm(Graphics g) {
    if (menuImage != null) {
      g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
	if (cursor==0) {
		drawOutlinedText(g, "重新开始将删除旧的", 64-font.stringWidth("重新开始将删除旧的")/2, 6, 0x1D1884, 0xFFFFFF);
		drawOutlinedText(g, "记录，是否继续？", 64-font.stringWidth("记录，是否继续？")/2, 27, 0x1D1884, 0xFFFFFF);
	}else if (cursor == 1) {
		drawOutlinedText(g, "已经完成过游戏", 64-font.stringWidth("已经完成过游戏")/2, 6, 0x1D1884, 0xFFFFFF);
		drawOutlinedText(g, "删除记录重新开始吗？", 64-font.stringWidth("删除记录重新开始吗？")/2, 27, 0x1D1884, 0xFFFFFF);
	}
	
    setSoftKeys("是", "否");
  }
  
  // 音乐选择
  private void drawSoundOption(Graphics g) {
	// 背景色
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 110);
    
    drawOutlinedText(g, "声    音", 64-font.stringWidth("声    音")/2, 30, 0x1D1884, 0xFFFFFF);
    
    if (cursor == 0) {
    	 if (tick % 4 < 2) {
    		 drawOutlinedText(g, "开", 20, 70, 0x1D1884, 0xFFFFFF);
    	 }else {
    		 drawOutlinedText(g, "开", 20, 70, 0xff0000, 0xFFFFFF);
    	 }
    	 
		 g.setColor(0xFFFFFF);
		 g.drawString("关", 98, 70, Graphics.TOP | Graphics.LEFT);
	  }else {
		  if (tick % 4 < 2) {
			 drawOutlinedText(g, "关", 98, 70, 0x1D1884, 0xFFFFFF);
		  }else {
			 drawOutlinedText(g, "关", 98, 70, 0xff0000, 0xFFFFFF);
		  }
		  
		 g.setColor(0xFFFFFF);
		 g.drawString("开", 20, 70, Graphics.TOP | Graphics.LEFT);
	  }
	  setSoftKeys("确定", "返回");
  }
  
  // help
  private void drawHelp(Graphics g) {
	    g.setColor(0x000000);
	    g.fillRect(0, 0, 128, 110);
	     
	    String[] itemText={"描述", "规则", "操作", "信息"};
	    g.setColor(0x80B2FF);
	    g.fillRect(2+cursor*28, 1, 25, 20);
	    
	    for (int j = 0; j < 4; j++) {
			if (j == cursor) {
				drawOutlinedText(g, itemText[j], 3+cursor*28, 4, 0x2F56B1, 0xFFFFFF);	
			}else {
				g.setColor(0x80B2FF);
				g.drawString(itemText[j], 3+j*28, 4, Graphics.TOP | Graphics.LEFT);  
			}
		}
	    
	    g.setColor(0xFFFFFF);
	    if (cursor==0) {
	    	 String str = "线索：夺回已被日本非法组织抢夺的“二战”期间沉没的日本“阿波丸”船上的古文物“北京人”头盖骨。";
	    	 int len = (str.length()%10 == 0 ? str.length()/10 : str.length()/10+1);
	    	 
	    	 for (int j = 0; j < len; j++) {
					if (j < len-1) {
						g.drawString(str.substring(j*10, 10+j*10), 64, 24+j*18, Graphics.TOP | Graphics.HCENTER);
					}else {
						g.drawString(str.substring(j*10), 64, 24+j*18, Graphics.TOP | Graphics.HCENTER);
					}
			}
		}else if (cursor==1) {
			 String str = "根据各种情节线索，通过各种方式，找寻国宝。通过一大关时血量自动补满，通过每一小关时游戏自动保存。";
	    	 int len = (str.length()%10 == 0 ? str.length()/10 : str.length()/10+1);
	    	 
	    	 for (int j = 0; j < len; j++) {
					if (j < len-1) {
						g.drawString(str.substring(j*10, 10+j*10), 64, 24+j*18, Graphics.TOP | Graphics.HCENTER);
					}else {
						g.drawString(str.substring(j*10), 64, 24+j*18, Graphics.TOP | Graphics.HCENTER);
					}
			}
		}else if (cursor==2) {
			String[] str={"确定键/数字键5:攻击"
					,"数字键1/3:左/右跳"
					,"数字键9:必杀技(耗血)"
					,"左软键:确定"
					,"右软键:返回"};
			
			for (int j = 0; j < str.length; j++) {
				g.drawString(str[j], 5, 30+j*16, Graphics.TOP | Graphics.LEFT);
			}
		}else if (cursor==3) {
			String[] str={"示例游戏开发"
					,"工作室"
					,"www.studio.example"
					,"客服邮箱及电话："
					,"service@studio.example"
					,"000-00000000" };
			
			for (int j = 0; j < 6; j++) {
				g.drawString(str[j], 0, 18+j*15, Graphics.TOP | Graphics.LEFT);
			}
		} 
	    
	    setSoftKeys("  ", "返回");
	}
  
  // 品牌介绍文字
  private void drawCredits(Graphics g) {
	// 背景色
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 110);
    g.setColor(0xFFFFFF);
    
    String[] str={"示例游戏开发"
    		,"工作室"
    		,"中国地区独家发行"
    		,"www.studio.example"
    		,"客服邮箱及电话："
    		,"service@studio.example"
    		,"000-00000000" };
    
    for (int j = 0; j < 7; j++) {
			g.drawString(str[j], 0, j*14, Graphics.TOP | Graphics.LEFT);
	}
    
    setSoftKeys(" ", "返回");
  }
  
  // 加载页面
  private void drawLoading(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 110);

    g.setColor(0xFFFFFF);
    g.drawString("载入资源中", 64, 55 - fontHeight /2, Graphics.TOP | Graphics.HCENTER);
    g.drawRect(26, 85, 75, 8);
    g.fillRect(28, 87, loadProgress >> 2, 5);
  }
  
  // 暂停菜单
  private void drawPauseMenu(Graphics g) {
	  g.setColor(0x4E5966);
	  g.fillRoundRect(19, 15, 90, 80, 8, 8);
	  
	  g.setColor(0xFFFFFF);
	  g.drawRoundRect(18, 14, 92, 82, 8, 8);
	  
	  
	  String[] option = null;
	  
	  if (soundOn) {
		  option = new String[]{"继续游戏", "保存游戏", "关闭音乐", "回主菜单"};
	  }else {
		  option = new String[]{"继续游戏", "保存游戏", "打开音乐", "回主菜单"};
	  }
	  
	  for (int j = 0; j < option.length; j++) {
		if (j == cursor) {
			g.setColor(0x38414B);
			g.fillRect(19, 15+cursor*20, 90, 20);
			
			 // Every label starts at the x that centres the first label, so they line up on the
			 // left.
			 drawOutlinedText(g, option[cursor], (128-font.stringWidth("继续游戏"))/2, 15+cursor*20+(20-fontHeight)/2, 0x000000, 0xFFFFFF);	
		}else {
			g.setColor(0xFFFFFF);
			g.drawString(option[j], (128-font.stringWidth("继续游戏"))/2, 15+j*20+(20-fontHeight)/2, Graphics.TOP | Graphics.LEFT);  
		}
	  }
	  
	  setSoftKeys("确定", " ");
  }
  
  public  boolean 	drawing;								// game scene is being drawn
  private boolean	soundOn = false;                         	// 是否开启音乐
  // 画游戏场景
  private void drawGame(Graphics g) {
	    // Guards against a nested call while a scene is still being drawn.
	    if (drawing) {
	    	return;
	    }
	    
	    drawing = true;
		drawBackground(g);
		drawHud(g);
	    drawActors(g);
	    
	    drawing = false;
	    
	    setSoftKeys("  ", "菜单");
  }
  
  // 画人物并处理动画结束后的状态
  private void drawActors(Graphics g) {
	  // 第一关中第7个人物出现时显示注册页面
	  if (stage == 0 && actors[6].onScreen && !actors[6].disabled) {
		  // In stage 0 the Licence pages start when actor 6 is visible and alive, and they are set
		  // only once while pageIndex is below 1.
		  if (Licence.pageIndex < 1) {
			  Licence.setPage(1);	
		}
	  }
	  
	  for (int j = 0; j < actorCount; j++) {
		  if (actors[drawOrder[j]].onScreen) {
			  if (actors[drawOrder[j]].advance()) {
				  actors[drawOrder[j]].draw(g);
				  actors[drawOrder[j]].frame++;
			  }else {
				  // When the player's animation ends with right still held, only the frame
				  // restarts, so the walk loops without a state change.
				  if (drawOrder[j]==0&&(heldKey==-4||heldKey==KEY_NUM6)) { // player keeps walking right
					  actors[0].frame=0;
				  }else {
					  // Enemies in state 4 or 6 keep their state when their animation ends. Every
					  // other actor goes back to state 0.
					  if (drawOrder[j]==0||(drawOrder[j]!=0&&actors[drawOrder[j]].state!=4&&actors[drawOrder[j]].state!=6)) {
						  actors[drawOrder[j]].state=0;	
					  }
					  
					  actors[drawOrder[j]].frame = 0;
				  }
				 // 主角必杀技击退boss
				  if ((actors[drawOrder[j]].spriteType==2||actors[drawOrder[j]].spriteType==4||actors[drawOrder[j]].spriteType==6||actors[drawOrder[j]].spriteType==8)
						  && actors[0].state==10) {
					  // A boss whose animation ends while the player is in state 10 is pushed 32
					  // px back, clamped at -15 on the left or just inside (mapWidth+2)*16 on the
					  // right; a clamped posX is anchorX - scrollX.
					  actors[drawOrder[j]].state=6;
					  actors[drawOrder[j]].frame=0;
					 
						if (actors[drawOrder[j]].facing==FACE_RIGHT) {
							if (actors[drawOrder[j]].anchorX-32>-16) { // 触及最左侧的墙壁
								actors[drawOrder[j]].posX-=32;
								actors[drawOrder[j]].anchorX-=32;
							}else {
								 actors[drawOrder[j]].posX=(short)(-15-scrollX);
								 actors[drawOrder[j]].anchorX=-15;
							}
						}else {
							if (actors[drawOrder[j]].anchorX+32<(mapWidth+2)*16) { // 触及最右侧检测墙体
								actors[drawOrder[j]].posX+=32;
								actors[drawOrder[j]].anchorX+=32;
							}else {
								 actors[drawOrder[j]].anchorX=(short)((mapWidth+2)*16-1);
								 actors[drawOrder[j]].posX=(short)(actors[drawOrder[j]].anchorX-scrollX);
							}
						}
				  }
				  
				  actors[drawOrder[j]].draw(g);
			  }
		  }
		}
  }
  
  private int bgOffset;
  private Image bgImage;
  //画背景
  private void drawBackground(Graphics g) {
	    g.setClip(0, 0, 128, 110);
	    g.setColor(0x000000);
	    g.fillRect(0, 0, 128, 110);
	    
	    if ((stage==4) && (bgImage!=null)) {
	      // The stage 4 map is 48 px high and is drawn at y 62, ending at the 110 px screen
	      // bottom.
	      g.drawImage(bgImage, -bgOffset, -98, Graphics.TOP | Graphics.LEFT);
	      g.drawImage(bgImage, 283 - bgOffset, -98, Graphics.TOP | Graphics.LEFT);
	    }
	    
	    renderMap();
	    
	    int y;
	    
	    if (stage == 4) {
	    	y = 62;
	    } else {
	    	y = 0;
	    }
	    
	    if (mapImage != null) {
	      g.drawImage(mapImage, 0, y, Graphics.TOP | Graphics.LEFT);
	    }
  }

  // 主角头像
  private Image hudImage;
  // 主角血量
  private void drawHud(Graphics g) {
    if (hudImage != null) {
      g.drawImage(hudImage, 5, 5, Graphics.TOP | Graphics.LEFT);
    }
    
    g.setColor(0x44DF26);
    g.fillRect(40, 17, 60, 4);
    
    g.setColor(0xff0000);
    // The red part is as wide as the player's health, 60 px at full health.
    g.fillRect(40, 17, actors[0].health, 4);
  }

  // 绘制对话框
  private void drawDialog(Graphics g) {	
    // Dialog text is split into 14-character pages shown as two lines of 7. cursor/2 is the page
    // number, an odd cursor means the page is fully shown, and tick counts the characters
    // revealed.
    if (frameImage != null) {
      g.drawImage(frameImage, 0, 110, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    // 对话结束
    if (dialogText.length() / 14 < cursor / 2) {
      // A 30-character text has pages 0..2 and ends once cursor/2 reaches 3, that is at cursor 6.
      setScreen(GAME);
      dialogActive = false;
      dialogFace = 0;
    }
    
    // speaker portrait
    if (dialogPortrait != null) {
      g.drawImage(dialogPortrait, 7, 65, Graphics.TOP | Graphics.LEFT);
    }

    // 破折号和省略号替换为-和.
    String val = dialogText.substring((cursor/2)*14);
    val = val.replace('\u2014', '-');
    val = val.replace('\u2026', '.');
    
    if (val.length() > 14) {
      val = val.substring(0, 14);
    }

    g.setColor(0xFFFFFF);
    
    // tick is capped so substring never runs past a short last page.
    if (tick > val.length()) {
      tick = val.length();
    }
    
    // 一行写不下，退第二行
    if (tick < 7) {
      drawOutlinedText(g, val.substring(0, tick), 40, 63, 0x1D1884, 0xFFFFFF);
    } else {
      drawOutlinedText(g, val.substring(0, 7), 40, 63, 0x1D1884, 0xFFFFFF);
      drawOutlinedText(g, val.substring(7, tick), 40, 82, 0x1D1884, 0xFFFFFF);
    }
    
    setSoftKeys("确定", " ");
  }

  // 描边文字
  private static void drawOutlinedText(Graphics g, String txt, int x, int y, int outlineColor, int color) {
    // The outline is the text drawn 1 px up, down, left and right in outlineColor, then once more
    // in color on top.
    g.setColor(outlineColor);
    g.drawString(txt, x, y-1, Graphics.TOP | Graphics.LEFT);
    g.drawString(txt, x, y+1, Graphics.TOP | Graphics.LEFT);
    g.drawString(txt, x-1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(txt, x+1, y, Graphics.TOP | Graphics.LEFT);
    
    g.setColor(color);
    g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  // 画出整个可见地图
  private void drawMap(Graphics g) {
    int rows = (stage == 4 ? 3 : 8);
    
    for (int j = 0; j < rows; j++) {
        for (int i = 0; i < 9; i++) {
            // Stage 4 shows map rows 0..2, and other stages show rows 5..12.
            int row = (stage == 4 ? j : j+5);
            boolean lastColumn = (scrollX / 16 == mapWidth-8 && i==8);
            
            // ground layer
            if (!lastColumn && groundMap[scrollX/16+i][row] < 16) {
              g.drawImage(tileImages[groundMap[scrollX/16+i][row]], -(scrollX%16)+i*16, j*16, Graphics.TOP | Graphics.LEFT);
            }
            
            // foreground layer
            if (lastColumn || topMap[scrollX/16+i][row] >= 16) {
              if (!lastColumn) {
                g.drawImage(tileImages[topMap[scrollX/16+i][row]], -(scrollX%16)+i*16, j*16, Graphics.TOP | Graphics.LEFT);
              }
            }else {
              g.drawImage(tileImages[topMap[scrollX/16+i][row]], -(scrollX%16)+i*16, j*16, Graphics.TOP | Graphics.LEFT);
            }
        }
      }
  }
  
  /**
   * Move the player and scroll the map.
   *
   * @param dir MOVE_RIGHT, MOVE_LEFT, MOVE_UP or MOVE_DOWN
   * @param delta distance in pixels
   * @param noSlide ignore the vertical limits (used while jumping)
   */
  public final void moveCamera(int dir, int delta, boolean noSlide) {
	  
	    // posX is the on-screen position and anchorX the map position. When the map scrolls, the
	    // player's posX stays the same and the other actors' posX shift the opposite way, so they
	    // keep their place on the map.
	    if (dir == MOVE_RIGHT) {
	      // camera lead, collision right
	      if (actors[0].posX >= 64 && scrollX < (mapWidth-8)*16) {
	        // Scrolling starts once the player is at x 64 and stops at (mapWidth-8)*16, which is
	        // 192 for a 20-column map, where the screen shows the last column. After that the
	        // player walks on screen up to x 120.
	        scrollX += delta;
	        
	        // move other sprites left
	        for (int j = 1; j < actorCount; j++) {
	          actors[j].posX -= delta;
	        }
	      } else if (actors[0].posX < 120) {
	        actors[0].posX += delta;
	      }
	      
	      // b-box collision
	      if (actors[0].anchorX < (mapWidth-1)*16+8-delta) {
	        // The map position stops near the right edge. For mapWidth 20 and delta 4 it advances
	        // only while it is below 308.
	        actors[0].anchorX += delta;
	      }
	    } else if (dir == MOVE_LEFT) {
	      if (actors[0].posX <= 64 && scrollX != 0) {
	        scrollX -= delta;
	        
	        if (scrollX < 0) {
	          scrollX = 0;
	        }
	        
	        // move other sprites right
	        for (int j = 1; j < actorCount; j++) {
	          actors[j].posX += delta;
	        }
	      } else if (actors[0].posX >= delta) {
	        // collision left
	        actors[0].posX -= delta;
	      }
	      
	      // b-box collision
	      if (actors[0].anchorX >= delta) {
	        actors[0].anchorX -= delta;
	      }
	    }  else if (dir == MOVE_UP) {
		    // 上边界
		    int rim;
		    
		    // The top limit for walking is y 52 in stage 4 and y 67 elsewhere. Jumps pass noSlide
		    // and ignore it.
		    if (stage == 4) { 
		      rim = 52;
		    } else {
		      rim = 67;
		    }
		    
		    // While the player is at or above y 55 and the map is not at the top, the map scrolls
		    // instead of the player moving.
		    if (!(actors[0].posY > 55 || scrollY == 0)) {
		      if (scrollY > 0) {
		        scrollY -= delta;
		      }
		    } else if (noSlide) {
		      actors[0].posY -= delta;
		    } else if (actors[0].posY >= rim+delta) {
		      actors[0].posY -= delta;
		    }
		    
		    if (actors[0].anchorY >= rim+delta || noSlide) {
		      actors[0].anchorY -= delta;
		    }
	  } else if (dir == MOVE_DOWN) {
		    // down + camera lead, collision bottom
		    if (!(actors[0].posY < 55 || scrollY >= (mapHeight-13)*16)) {
		      // The map scrolls down until (mapHeight-13)*16. Otherwise the player moves down, but
		      // not past y 96 unless jumping.
		      scrollY += delta;
		    } else if (noSlide) {
		      actors[0].posY += delta;
		    } else if (actors[0].posY < 96) {
		      actors[0].posY += delta;
		    }
		    
		    // b-box collision: the map position stops where posY and the scroll both stop, at
		    // 96 + (mapHeight-13)*16, which is 96 for a 13-row map.
		    if (actors[0].anchorY < (mapHeight-7)*16 || noSlide) {
		      actors[0].anchorY += delta;
		    }
	  }
  }

  /**
   * Callback for <tt>Canvas.commandAction()</tt>.
   * Converts a command to the equivalent keyPressed() event.
   *
   * @param c command
   * @param s Displayable
   */
  public final void commandAction(Command c, Displayable s) {
    // Blank labels mark soft keys with no function, so pressing them does nothing.
    if (c.getLabel().trim().length() == 0) {
    	return;
    }
    
    if (c.getCommandType() == Command.OK) {
    	keyPressed(KEY_SOFT1);
    }else if(c.getCommandType() == Command.CANCEL) {
    	keyPressed(KEY_SOFT2);
    }
    
  }

  /**
   * Set soft key labels.
   *
   * @param left left soft key
   * @param right right soft key
   */
  private void setSoftKeys(String left, String right) {
	    // left key
	    if (left != null) {
	      // Commands are replaced only when the label text changes. paint calls this every frame,
	      // and " " and "  " count as different labels.
	      if (leftCommand != null && !leftCommand.getLabel().equals(left)) {
	        removeCommand(leftCommand);
	        leftCommand = new Command(left, Command.OK, 1);
	        addCommand(leftCommand);
	      }else if (leftCommand == null) {
	        leftCommand = new Command(left, Command.OK, 1);
	        addCommand(leftCommand);
	      }
	    }else {
	    	removeCommand(leftCommand);
	    	leftCommand = null;
	    }
	    // right key
	    if (right != null) {
	      if (rightCommand != null && !rightCommand.getLabel().equals(right)) {
	        removeCommand(rightCommand);
	        rightCommand = new Command(right, Command.CANCEL, 2);
	        addCommand(rightCommand);
	      }
	      else if (rightCommand == null) {
	        rightCommand = new Command(right, Command.CANCEL, 2);
	        addCommand(rightCommand);
	      }
	    }
	    else {
	      removeCommand(rightCommand);
	      rightCommand = null;
	    }
	  }

  private static final int KEY_SOFT2=-7;	// right soft key
  private static final int KEY_SOFT1=-6;  // left soft key
  private static final int KEY_BACK=-11;	// back key
  /**
   * Callback for <tt>Canvas.keyPressed()</tt>.
   *
   * @param key key event
   */
  public final void keyPressed(int key) {
    // any key continues the registration pages
    if (Licence.ready) {
      Licence.pressed = true;
    }

    if (!paused) {
      int action = 0;

      // Soft and back keys are not standard key codes, and getGameAction may throw on codes it
      // does not know. The left soft key is mapped to FIRE instead, and the right soft key and
      // back key keep action 0 so handlers test the key itself.
      if (key == KEY_SOFT1) {
          action = Canvas.FIRE;
      } else if (key != KEY_SOFT2 && key != KEY_BACK) {
          action = getGameAction(key);
      }

      // game screen input
      switch (screen) {
		case STORY:
			if (action == Canvas.FIRE) {
			    setScreen(TITLE);
			    
			    // release story image
			    storyImage = null;
			  }
			
			break;
		case TITLE:                          // menu screen
			handleMenuKey(action);
			break;
		case SOUND:                        // sound screen
			handleSoundKey(key, action);
			break;
		case HELP:                        // help screen
			handleHelpKey(key, action);
			break;
		case INFO:                          // credits screen
			handleCreditsKey(key);
			break;
		case GAME:                          // in-game
		    // Input is ignored while the player is in state 8 or 3.
		    if (actors[0].state != 8 && actors[0].state != 3) {
		      handleGameKey(key, action);
		    }
		    break;
		case DIALOG:                        // dialog panel
			handleDialogKey(action);
			break;
		case CONFIRM:                       // delete saved game confirm
			handleDeleteKey(key, action);
			break;
		case OPTION:
		    handlePauseKey(action);
		    break;
		default:
			break;
      }
      
      return;
    }

    // resume game
    if (key == KEY_SOFT2 || key == KEY_BACK) {
      // While paused, only the right soft key or back resumes play. Music restarts only if sound
      // is on and it is not already playing.
      paused = false;
      
      // resume sound
      if (soundOn && music != null && music.getState() != Player.STARTED) {
      	try {
      		// -1 loops the music without end.
      		music.setLoopCount(-1);
      		music.realize();
      		music.prefetch();
      		music.start();
      	} catch (MediaException e) {
      		e.printStackTrace();
      	}
      }
    }
  }
  
  /**
   * Callback for <tt>Canvas.keyReleased()</tt>.
   *
   * @param key key event
   */
  public final void keyReleased(int key) {
    Licence.pressed = false;

    if (key != KEY_SOFT1 && key != KEY_SOFT2 && key != KEY_BACK) {
    	getGameAction(key);
    }

    switch (screen) {
      case GAME:
        handleGameRelease(key);
        break;
      default:
        break;
    }
  }

  // MENU部分
  private void handleMenuKey(int action) {
	    switch (action) {
	    	case Canvas.LEFT:
	    		// 选到第一个选项就变为最后一个选项
	    		if (cursor == 0) { 
	    			// The six menu items wrap. Item 5 reaches the destroyApp call at the end of
	    			// the FIRE case.
	    			cursor = 5;
	    		} else {
	    			cursor--;
	    		}
	    		break;
	    	case Canvas.RIGHT:
	    		if (cursor == 5) {
	    			cursor = 0;
	    		} else {
	    				cursor++;
	    		}
	    		break;
	    	case Canvas.FIRE:
	    		if (cursor==0) {
	    			// A new game asks for confirmation only when a save exists.
	    			if (hasRecord(RECORDSTORE_ID)) {
	    				setScreen(CONFIRM);
						break;
	    			}
	    			// 如果没有则直接加载
	    			setScreen(LOADING);
	    			break;
	    		}else if (cursor == 1) {
	    			// Continue goes to loading even with no save, since loadGame then starts stage
	    			// 0.
	    			setScreen(LOADING);
	    			break;
	    		}else if (cursor == 2) {
	    			setScreen(SOUND);
	    			cursor = (soundOn ? 0 : 1);
	    			break;
	    		}else if (cursor == 3) {
	    			setScreen(HELP);
	    			break;
	    		}else if (cursor == 4) {
	    			setScreen(INFO);
	    			break;
	    		}
	    		Engine.midlet.destroyApp(false);
	    		break;
	    	default:
	    		break;
	    }
  }
  
  // 音乐选择
  private void handleSoundKey(int key, int action) {
    if (key != KEY_SOFT2 && key != KEY_BACK) {
        switch (action) {
          case Canvas.LEFT:
          case Canvas.RIGHT:
            // Left and right both flip the cursor and the sound setting together.
            cursor = (cursor == 0 ? 1 : 0);
            soundOn = !soundOn;
            return;
          case Canvas.FIRE:
            setScreen(TITLE);
            // The menu cursor returns to the sound item (2), set after setScreen has reset it.
            cursor = 2;
            break;
          default:
            break;
        }
        return;
    }
    
    setScreen(TITLE);
    cursor = 2;
  }
  
  // 游戏操作描述  
  private void handleHelpKey(int key, int action) {
	    if (key != KEY_SOFT2 && key != KEY_BACK) {
	        switch (action) {
	          case Canvas.LEFT:
	        	  cursor = (cursor == 0 ? 3 : cursor - 1);
	              return;
	          case Canvas.RIGHT:
	        	  cursor = (cursor == 3 ? 0 : cursor + 1);
	              break;
	          default:
	              break;
	        }
	        return;
	    }
	    
	    setScreen(TITLE);
	    cursor = 3;
} 
  
  // 制作单位
  private void handleCreditsKey(int key) {
	    if (key == KEY_SOFT2 || key == KEY_BACK) {
	        setScreen(TITLE);
	        cursor = 4;
	    }
  }
  
  // 删除存档确认
  private void handleDeleteKey(int key, int action) {
    if (key != KEY_SOFT2 && key != KEY_BACK) {
    	if (action==Canvas.FIRE) {
    		try {
				RecordStore.deleteRecordStore(RECORDSTORE_ID);
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			
			// After the save is deleted, loading starts again from stage 0.
			stage = 0;
			
            setScreen(LOADING);
    	}
    	return;
    }
    
    setScreen(TITLE);
  }
  
  /**
   * game key handler
   */
	private void handleGameKey(int key, int action) {
	heldKey = key;
		// options screen
		if (key == KEY_SOFT2) {
			 setScreen(OPTION);
		    return;
		}
		
		if (key == KEY_NUM1) { 
			// jump left
			if (actors[0].state != 6 && actors[0].state != 10) {
				actors[0].facing = FACE_LEFT;
			    actors[0].setState((byte) 6);
			    return;
			}
		} else if (key == KEY_NUM3) { 
			// jump right
			if (actors[0].state != 6 && actors[0].state != 10) {
				actors[0].facing = FACE_RIGHT;
			    actors[0].setState((byte) 6);
			    return;
			}
		} else if (key == KEY_NUM9) {
			// special attack, costs health
			if (actors[0].state != 8 && actors[0].state != 6 && actors[0].health > 10) {
				// The special attack needs more than 10 health.
				actors[0].setState((byte) 8);
			    return;
			}
		} else {
		switch (action) {
		    case Canvas.UP:
		    	if (actors[0].state != 6 && actors[0].state != 10 && !isBlocked(actors[0], BLOCK_ABOVE)) {
		    		moveCamera(MOVE_UP, 4, false);
		    		actors[0].setState((byte) 1);
		    		waitFrame(66);
		    		return;
		    	}
		    	break;
		   
		    case Canvas.LEFT:
		    	if (actors[0].state != 6 && actors[0].state != 10 && !isBlocked(actors[0], BLOCK_LEFT)) {
		    		moveCamera(MOVE_LEFT, 4, false);
		    		actors[0].facing = FACE_LEFT;
		    		// run when the key was pressed twice in a row
		    		if ((heldKey != -3 && heldKey != KEY_NUM4) || (releasedKey != -3 && releasedKey != KEY_NUM4)) {
		    			// heldKey was just set to key, so this tests whether releasedKey was the
		    			// same direction. A second tap within the keyDelay window makes the player
		    			// run (state 5).
		    			actors[0].setState((byte) 1);
		    		} else {
		    			actors[0].setState((byte) 5);
		    		}
		    		waitFrame(66);
		    		return;
		    	}
		    	break;
		    
		    case Canvas.RIGHT:
		    	if (actors[0].state != 6 && actors[0].state != 10 && !isBlocked(actors[0], BLOCK_RIGHT)) {
		    		moveCamera(MOVE_RIGHT, 4, false);
		    		actors[0].facing = FACE_RIGHT;
		    		// run when the key was pressed twice in a row
		    		if ((heldKey != -4 && heldKey != KEY_NUM6) || (releasedKey != -4 && releasedKey != KEY_NUM6)) {
		    			actors[0].setState((byte) 1);
		    		} else {
		    			actors[0].setState((byte) 5);
		    		}
		    		waitFrame(66);
		    		return;
		    	}
		    	break;
		    
		    case Canvas.DOWN:
		    	if (actors[0].state != 6 && actors[0].state != 10 && !isBlocked(actors[0], BLOCK_BELOW)) {
		    		moveCamera(MOVE_DOWN, 4, false);
		    		actors[0].setState((byte) 1);
		    		waitFrame(66);
		    		return;
		    	}
		    	break;
		    	
		    // 按5 攻击
		    case Canvas.FIRE:
		    	if (actors[0].state != 10) {
			        // An attack pressed right after running uses state 3.
			        if (actors[0].previousState == 5) {
			          actors[0].setState((byte) 3);
			        }
			        
			        // The first hit in state 4 sets marker 15. The next press within the key
			        // window becomes the finisher (state 10) if any knocked-back enemy is still
			        // alive.
			        if (actors[0].state == 4 && actors[0].previousState != 15) {
			            actors[0].setState((byte) 4);
			            actors[0].previousState = 15;
			        } else if (actors[0].previousState == 15) {
					          // combo finisher when a knocked back enemy is still alive
					          for (int j = 1; j < actorCount; j++) {
					            if (actors[j].knockedBack && !actors[j].disabled) {
					              actors[0].setState((byte) 10);
					              actors[0].previousState = 0;
					              return;
					            }
					          }
					          
					          actors[0].setState((byte) 4);
			        }
			        
			        if (actors[0].state == 6) {
			          actors[0].setState((byte) 2);
			        } else if (actors[0].previousState != 5 && actors[0].previousState != 15 && actors[0].state != 10) {
			          actors[0].setState((byte) 4);
			        }
			        
			        waitFrame(66);
		    	}
		    	
		    	break;
		    default:
		    	break;
		}
		}
	}
  
  // 对话翻页
  private void handleDialogKey(int action) {
	 switch (action) {
	    case Canvas.FIRE:
	    case Canvas.DOWN: // 跳到下一句
	   
	      // The first press on a page reveals all of it (tick 14). The second press moves to the
	      // next page, and an even cursor restarts the reveal at 0.
	      cursor++;
	      
	      if (cursor % 2 == 0) {
	        tick = 0;
	      }
	      
	      // two lines of dialog (14 characters each)
	      if ((cursor % 2 == 1 && tick >= 14) || (dialogText.length() / 14 == cursor / 2 && tick >= (dialogText.length() % 14))) {
	        tick = 0;
	        cursor++;
	      }
	      
	      if (cursor % 2 == 1 && tick < 14) {
	        tick = 14;
	      }
	      
	        break;
	    default:
	        break;
	    }
	}
  
  // 暂停菜单按键
  private void handlePauseKey(int action) {
	    switch (action) {
	      case Canvas.UP:
	    	  cursor = (cursor == 0 ? 3 : cursor - 1);
	        break;
	      case Canvas.DOWN:
	    	  cursor = (cursor == 3 ? 0 : cursor + 1);
	    	  break;
	      case Canvas.FIRE:
	    	  if (cursor == 0) {
	    		  // 继续游戏
	    		  setScreen(GAME);
	    		  return;
	    	  }else if (cursor == 1) {
	    		  // 保存游戏
	    		  saveGame(false);
	    		  setScreen(GAME);
	    		  return;
	    	  }else if (cursor == 2) {
	    		  soundOn = !soundOn;
	    		  
	    		  if (!soundOn) {
	    			  // Turning sound off stops and drops the player. setScreen(GAME) creates a
	    			  // new one when sound is turned on again.
	    			  if(music != null && music.getState() == Player.STARTED) {
						try {
							music.stop();
							music.close();
							music = null;
						} catch (MediaException e) {
							e.printStackTrace();
						}
	    			  }
	    		  }
	    		  
	    		  setScreen(GAME);
	    		  return;
	    	  }
	  
	    	  // Item 3 returns to the title, and setScreen(TITLE) also stops the music there.
	    	  setScreen(TITLE);
	          break;
	      default:
	          break;
	    }
	  }
  
  // 松按键
  private void handleGameRelease(int key) {
    heldKey = 0;
    releasedKey = key;
    // releasedKey survives about three frames after release. The run loop counts keyDelay down
    // from 2 and clears releasedKey once it drops below 0 with no key held.
    keyDelay = 2;
    
    // A pending combo marker (15) is kept across the release.
    if (actors[0].previousState != 15) {
      actors[0].previousState = actors[0].state;
    }
  }

  /**
   * Set the current screen.
   *
   * @param newScreen
   */
  private void setScreen(int newScreen) {
    // cursor and tick are always reset here, so callers that need a particular cursor must set it
    // after the call.
    screen = newScreen;
    cursor = 0;
    tick = 0;
    
    switch (screen) {
      case TITLE:
        // load UI images
        if (menuImage == null) {
          try {
            menuImage = Image.createImage("/menu.png");
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        
        // stop music/sound
        if (music != null) {
          try {
            music.stop();
          } catch (MediaException e) {
            e.printStackTrace();
          }

          music.close();
          music = null;
        }
        
        break;
      case GAME:
        // setup audio player
        if (soundOn && music == null) {
        	// Music is created only on entering the game with sound on and no player yet. This is
        	// how turning sound back on in the pause menu takes effect.
        	InputStream soundInputStream = getClass().getResourceAsStream("/bg.mid");
          	try {
				music = Manager.createPlayer(soundInputStream, "audio/midi");
				music.setLoopCount(-1);
				music.start();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
          	
          	return;
        }
        break;
      case DIALOG:
        // Starting at 1 shows the first dialog character at once.
        tick = 1;
        break;
        // release UI images
      case LOADING:
        // The menu background is dropped while a level loads.
        menuImage = null;
        // A load that ended on the confirm screen (a finished game) left its state behind.
        needInit = true;
        GcTask.loaded = false;
        loadDone = false;
        break;
      default:
        break;
    }
  }

  /**
   * Repaint and wait for the rest of the frame.
   *
   * @param rate msecs per frame
   */
  private void waitFrame(int rate) {
    long tmil = System.currentTimeMillis();
    repaint();
    // serviceRepaints waits for paint to finish, so the sleep covers only the rest of the frame.
    serviceRepaints();
    tmil = System.currentTimeMillis() - tmil;
    
    if (tmil < rate) {
      try {
        Thread.sleep(rate - tmil);
      } catch (InterruptedException e) {
      }
    }
  }

  // 把上下两个地图层画到地图缓冲中
	private void renderMap() { 
		 Graphics g = mapImage.getGraphics();
		// A null mapBuffer forces a full redraw. resetLevel clears it, so the first frame of a
		// level always paints every visible tile.
		if (mapBuffer == null) { // 第一次整张地图全部画出
			if (stage != 4) {
				mapBuffer = Image.createImage(128, 110);
			} else {
				mapBuffer = Image.createImage(128, 48);
			}

			drawMap(g);
		} else if (scrollX != lastScrollX) { // 平移上一帧并补画新露出的一列
												
			// Scrolling shifts the previous frame by delta and then paints only the newly exposed
			// columns. If delta were 0 this branch would be skipped and mapImage would stay as it
			// is.
			int delta = scrollX - lastScrollX;

			g.drawImage(mapBuffer, -delta, 0, Graphics.TOP
					| Graphics.LEFT);

			// The columns under the newly exposed strip (the right delta px, or the left -delta
			// px) are painted again, each where drawMap puts it.
			int rows = (stage == 4 ? 3 : 8);
			int first = (delta > 0 ? (128 - delta + scrollX % 16) / 16 : 0);
			int last = (delta > 0 ? (127 + scrollX % 16) / 16 : (scrollX % 16 - delta - 1) / 16);

			for (int j = first; j <= last; j++)
			for (int k = 0; k < rows; k++) {
				int row = (stage == 4 ? k : k + 5);
				int x = -(scrollX % 16) + j * 16;
				boolean lastColumn = (scrollX / 16 == mapWidth - 8 && j == 8);

				// ground layer
				if (!lastColumn) {
					g.drawImage(tileImages[groundMap[scrollX / 16 + j][row]], x, k * 16,
							Graphics.TOP | Graphics.LEFT);
				}

				// foreground layer
				if (lastColumn || topMap[scrollX / 16 + j][row] >= 16) {
					if (!lastColumn) {
						g.drawImage(tileImages[topMap[scrollX / 16 + j][row]], x, k * 16,
								Graphics.TOP | Graphics.LEFT);
					}
				} else {
					g.drawImage(tileImages[topMap[scrollX / 16 + j][row]], x, k * 16,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// A full redraw and a scroll both leave the map drawn at scrollX.
		lastScrollX = scrollX;

		// The finished frame is copied into mapBuffer so the next scroll can draw it shifted into
		// mapImage.
		mapBuffer.getGraphics().drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}	
  
  /**
   * Main run loop.
   */
  public final void run() {
    Thread thisThread = Thread.currentThread();

    try {
      // stopThread clears gameThread, and this loop ends at its next check. A thread started later
      // replaces the old one, and the old one exits.
      while (thisThread == gameThread) {
        long frameStart = System.currentTimeMillis();

        // run logic if we are displayed
        if (isShown()) {
          // While paused no game logic runs, but paint still shows the pause screen.
          if (!paused) {
            switch (screen) {
              case LOGO:
            	  // logo wipe animation
            	if (cursor==1) {
            		 // The logo wipe advances only after runSplash has set cursor 1.
            		 tick++;	
				}
                 break;
              case STORY:
            	  if (cursor==0) {
            		  tick++;  
				}else if (cursor == 1) {
					tick+=4;
					if (tick >= 108) { // 标题动画结束后进入主菜单
						setScreen(TITLE);
						storyImage = null;
					}
	          	}
	            break;
           case TITLE:
        	 tick++;
              if (tick >= 100) {
                tick = 0;
              }
            break;
            case SOUND:
	       	  tick++;
	           if (tick >= 100) {
	             tick = 0;
	           }
	        	   
	           break;
			case GAME:
				if (stage == 4) {
					// The stage 4 background scrolls 3 px per frame and wraps at 283. A second
					// copy is drawn 283 px further right to fill the gap.
					bgOffset += 3;

					if (bgOffset >= 283) {
						bgOffset = 0;
					}
				}

				// process key actions when events are inactive
				if (!eventRunning) {
					// clear last key
					if (keyDelay >= 0) {
						--keyDelay;
					} else if (heldKey == 0 && actors[0].state != 6) {
						releasedKey = 0;
					}

					// reset previous action state
					if (keyDelay < 0) {
						// Once the key window has expired the combo marker and the last state are
						// dropped.
						actors[0].previousState = 0;
					}
					// held keys move the player (-4/-3/-1/-2 are raw arrow key codes)
					if (heldKey == -4 || heldKey == KEY_NUM6) {
						if (!isBlocked(actors[0], BLOCK_RIGHT)) {
							// Holding a direction walks at 4 px per frame. Any other state, such
							// as running, moves 6 px.
							if (actors[0].state == 1) {
								moveCamera(MOVE_RIGHT, 4, false);
							} else {
								moveCamera(MOVE_RIGHT, 6, false);
							}

							actors[0].facing = FACE_RIGHT;
							if (releasedKey != -4 && releasedKey != KEY_NUM6) {
								actors[0].state = 1;
							} else {
								actors[0].state = 5;
							}
						}
					} else if (heldKey == -3 || heldKey == KEY_NUM4) {
						if (!isBlocked(actors[0], BLOCK_LEFT)) {
							if (actors[0].state == 1) {
								moveCamera(MOVE_LEFT, 4, false);
							} else {
								moveCamera(MOVE_LEFT, 6, false);
							}

							actors[0].facing = FACE_LEFT;
							if (releasedKey != -3 && releasedKey != KEY_NUM4) {
								actors[0].state = 1;
							} else {
								actors[0].state = 5;
							}
						}
					} else if (heldKey == -1 || heldKey == KEY_NUM2) {
						if (!isBlocked(actors[0], BLOCK_ABOVE)) {
							moveCamera(MOVE_UP, 4, false);
							actors[0].state = 1;
						}
					} else if ((heldKey == -2 || heldKey == KEY_NUM8) && !isBlocked(actors[0], BLOCK_BELOW)) {
						moveCamera(MOVE_DOWN, 4, false);
						actors[0].state = 1;
					}

					// jump
					if (actors[0].state == 6) {
						// A jump runs to completion inside this frame. The loops below block the
						// game thread for nine 66 ms frames and repaint through waitFrame.
						tick = 0;

						// rising part of the jump
						while (tick < 5) {
							// The rising steps are 12, 9, 6, 3 and 0 px, 30 px in all.
							actors[0].frame = 0;
							moveCamera(MOVE_UP, 12 - (tick * 3), true);
							if (actors[0].facing == FACE_RIGHT) {
								moveCamera(MOVE_RIGHT, 4, false);
							} else {
								moveCamera(MOVE_LEFT, 4, false);
							}

							waitFrame(66);
							tick++;
						}

						// falling part of the jump
						while (tick < 9) {
							// The falling steps are 3, 6, 9 and 12 px, also 30 px, so the player
							// lands at the starting height after drifting 4 px forward per frame,
							// 36 px in all.
							if (actors[0].state == 2) {
								actors[0].frame = 0;
							} else {
								actors[0].frame = 1;
							}

							moveCamera(MOVE_DOWN, (tick - 4) * 3, true);

							if (actors[0].facing == FACE_RIGHT) {
								moveCamera(MOVE_RIGHT, 4, false);
							} else {
								moveCamera(MOVE_LEFT, 4, false);
							}

							waitFrame(66);
							tick++;
						}

						// reset actor state
						tick = 0;
						actors[0].setState((byte) 0);
					}

					// process game sprites
					updateActors();
					resolveAttacks();

					for (int j = 0; j < actorCount; j++) { // 血量为零时死亡
						// State 4 is set only once because of the state test, and the body is
						// moved 5 px down and 10 or 25 px sideways.
						if (actors[j].health <= 0 && !actors[j].disabled && actors[j].state != 4) {
							actors[j].state = 4;
							actors[j].disabled = true;
							actors[j].posY += 5;
							if (actors[j].facing == FACE_RIGHT) {
								actors[j].posX -= 10;
							} else {
								actors[j].posX += 25;
							}
						}
					}

					// update actor draw order
					drawOrder = sortOrder();

					// check for events
					runEvents();
				}
				break;
          	case LOADING:
          		loadProgress++;
        		 if (loadDone) { // 加载完毕，进入游戏
        			 setScreen(GAME);
        			 
                	 needInit = true;
                	 loadProgress = 0; //清空进度条
                	 loadDone = false; //加载重置
        		 }else {
        			 
                	 // The bar is capped at 294, and 294>>2 = 73 px fits inside the 75 px frame.
                	 if (loadProgress > 294) {
                		 loadProgress = 294;
                	 }
                	 
                	 // GcTask is launched once per load. Its loaded flag ends loading and fills
                	 // the bar.
                	 if (needInit) {
                	    GcTask.launch();
                	    needInit = false;
                	 }
                	 
                	 if (GcTask.loaded) {
                        GcTask.loaded = false;
                        loadProgress = 294;
                        loadDone = true;
                     }	 
        		 }

        		 break;
          	default:
          		break;
            }
          }

          // blit new frame
          repaint();
          serviceRepaints();
        }

        long elapsed = System.currentTimeMillis() - frameStart;

        // one frame every 66 ms
        if (elapsed < 66) {
            try {
                // Frames are 66 ms apart. A frame that runs over yields instead of sleeping.
                Thread.sleep(66 - elapsed);
            } catch (Exception e) {
                e.printStackTrace();
            }
            continue;
        }
        
        Thread.yield();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Update enemies.
   */
  private void updateActors() {
    for (int j = 1; j < actorCount; j++) {
      // update actor visibility
      actors[j].updateVisibility();

      if (actors[j].onScreen && !actors[j].disabled && !actors[j].knockedBack) {
        faceActor(actors[j]);
        updateEnemy(actors[j]);
      }
    }
  }

  /**
   * Turn a sprite to face the player.
   *
   * @param sprite enemy
   */
  private void faceActor(Sprite sprite) {
    if (sprite.posX <= actors[0].posX) {
    	sprite.facing = FACE_RIGHT;
    }else {
    	sprite.facing = FACE_LEFT;
    }
  }

  /**
   * Chase player.
   *
   * @param sprite enemy
   */
  private void updateEnemy(Sprite sprite) {
    // Enemies in these states are left as they are and neither move nor choose a new attack this
    // frame.
    if (sprite.state == 2 ||
        sprite.state == 5 ||
        sprite.state == 6 ||
        sprite.state == 4) {
      return;
    }

    // chase player
    if (sprite.posY < actors[0].posY && !isBlocked(sprite, BLOCK_BELOW)) {
      // down
      sprite.state = 1;
      sprite.posY += 2;
      sprite.anchorY += 2;
    } else if (sprite.posY > actors[0].posY && !isBlocked(sprite, BLOCK_ABOVE)) {
      // up
      sprite.state = 1;
      sprite.posY -= 2;
      sprite.anchorY -= 2;
    } else if (sprite.posX < actors[0].posX && !isBlocked(sprite, BLOCK_RIGHT)) {
      // right
      sprite.state = 1;
      sprite.posX += 2;
      sprite.anchorX += 2;
    } else if (sprite.posX > actors[0].posX && !isBlocked(sprite, BLOCK_LEFT)) {
      // left
      sprite.state = 1;
      sprite.posX -= 2;
      sprite.anchorX -= 2;
    } else if (Math.abs(sprite.posX - actors[0].posX) < 28) {
      // in range: bosses sometimes use their strong attack
      if (sprite.spriteType == 2 || sprite.spriteType == 4 ||
    		  sprite.spriteType == 6 || sprite.spriteType == 8) {
        Random rand = new Random();
        // Bosses choose the strong attack (state 5) 30% of the time, or 50% for type 8. Other
        // enemies always use state 2.
        int pct = (rand.nextInt() >>> 1) % 100;

        if (pct < (sprite.spriteType == 8 ? 50 : 30)) {
          sprite.state = 5;
        }else {
        	sprite.state = 2;
        }
      }else {
    	  sprite.state = 2;
	  }
    }else {
    	sprite.state = 0;
    }
  }

  /**
   * Resolve attacks between the player and the enemies.
   */
  private void resolveAttacks() {
    for (int j = 0; j < actorCount; j++) {
      // ignore disabled actor
      if (actors[j].disabled) {
        continue;
      }

      if (j == 0) {
        Random rand = new Random();
        // The unsigned shift makes the value non-negative, so pct is 0..99.
        int pct = (rand.nextInt() >>> 1) % 100;

        // player attack hits an enemy in range
        if (((stage == 7 ? pct < 50 : pct < 70) &&
               (actors[0].state == 4 || actors[0].state == 3 || actors[0].state == 2) ||
               actors[0].state == 10 || actors[0].state == 8) && !actors[0].knockedBack) {
          // A normal attack hits with 70% chance, or 50% in stage 7. States 10 and 8 always hit.
          // Only the first eligible enemy in array order is struck each frame.
          for (int k = 1; k < actorCount; k++) {
            if (!actors[k].disabled) {
              // Enemies always turn towards the player, so an enemy facing left is to the player's
              // right. The hit needs 28 px horizontal reach and at most PASS px of height
              // difference.
              if (actors[0].facing == FACE_RIGHT && actors[k].facing == FACE_LEFT) {
                if (actors[0].posX+28 >= actors[k].posX && Math.abs(actors[0].posY - actors[k].posY) <= PASS &&
                    actors[k].state != 6) {
                  actors[k].state = 3;
                  break;
                }
              } else if (actors[0].facing == FACE_LEFT && actors[k].facing == FACE_RIGHT &&
                  actors[0].posX-28 <= actors[k].posX && Math.abs(actors[0].posY - actors[k].posY) <= PASS &&
                  actors[k].state != 6) {
                actors[k].state = 3;
                break;
              }
            }
          }
        }
      } else if ((actors[j].state == 2 || actors[j].state == 5) && !actors[j].knockedBack) {
        // enemy attack hits the player in range
        if (Math.abs(actors[j].posX - actors[0].posX) <= 28 && Math.abs(actors[0].posY - actors[j].posY) <= PASS) {
          // The player is turned to face the attacker.
          actors[0].state = 7;
          actors[0].facing = actors[j].facing == FACE_RIGHT ? FACE_LEFT : FACE_RIGHT;
        }

        if (actors[j].state == 5 && actors[0].state == 7) {
          strongHit = true;
        }
      }
    }

    // knock back the player
    if (!actors[0].knockedBack && actors[0].state == 7) {
      // The player is pushed 2 px, and not again while knockedBack is set.
      actors[0].knockedBack = true;
      moveCamera((actors[0].facing==FACE_RIGHT ? MOVE_LEFT : MOVE_RIGHT), 2, false);
    }

    // knock back hit enemies
    for (int j = 1; j < actorCount; j++) {
      if (!actors[j].knockedBack && actors[j].state == 3) {
        actors[j].knockedBack = true;

        if (actors[j].facing == FACE_RIGHT) {
          // Enemy knockback stops at the map edges, 2 px from either end.
          if (actors[j].anchorX >= 2) {
            actors[j].anchorX -= 2;
            actors[j].posX -= 2;
          }
        }else {
          if (actors[j].anchorX <= mapWidth*16-2) {
            actors[j].anchorX += 2;
            actors[j].posX += 2;
          }
        }
      }
    }
  }

  /**
   * Test for sprite collision.
   *
   * @param sprite sprite to move
   * @param direction BLOCK_BELOW, BLOCK_ABOVE, BLOCK_RIGHT or BLOCK_LEFT
   */
  private boolean isBlocked(Sprite sprite, int direction) {
    // The moving sprite itself, disabled and off-screen actors are skipped, and so are dying
    // non-player actors.
    for (int j = 0; j < actorCount; j++) {
      // ignore the sprite itself, disabled and hidden sprites
      if (sprite.equals(actors[j]) || actors[j].disabled || !actors[j].onScreen) {
        continue;
      }

      // ignore dying enemies
      if (actors[j].spriteType != 0 && actors[j].state == 4) {
        continue;
      }

      // Vertical blocking needs the other actor within PASS (2) px in that direction, an enemy's
      // step, and within HIT px sideways, so a blocked enemy is still in attack reach.
      if (direction == BLOCK_BELOW) {
        if (actors[j].anchorY-sprite.anchorY <= PASS && actors[j].anchorY > sprite.anchorY &&
            Math.abs(sprite.anchorX - actors[j].anchorX) <= HIT) {
          return true;
        }
      }else if (direction == BLOCK_ABOVE) {
        if (sprite.anchorY-actors[j].anchorY <= PASS && sprite.anchorY > actors[j].anchorY &&
            Math.abs(sprite.anchorX - actors[j].anchorX) <= HIT) {
          return true;
        }
      }else if (direction == BLOCK_RIGHT) {
        // Sideways blocking needs the other actor on exactly the same anchorY and within HIT (25)
        // px in that direction.
        if (actors[j].anchorX-sprite.anchorX <= HIT && actors[j].anchorX > sprite.anchorX &&
            Math.abs(sprite.anchorY - actors[j].anchorY) < 1) {
          return true;
        }
      }else if (direction == BLOCK_LEFT) {
        if (sprite.anchorX-actors[j].anchorX <= HIT && sprite.anchorX > actors[j].anchorX &&
            Math.abs(sprite.anchorY - actors[j].anchorY) < 1) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Sort sprites by screen order.
   */
  private byte[] sortOrder() {
    byte[] order = new byte[actorCount];
    int[] zorder = new int[actorCount];

    byte idx;

    for (idx = 0; idx < actorCount; idx++) {
      // default order
      order[idx] = idx;
      zorder[idx] = actors[idx].posY;
    }

    // sort by y position
    for (int k = 0; k < actorCount; k++) {
      // Actor indices are sorted by posY, smallest first, so lower actors are drawn later and on
      // top. Equal posY values also swap, so ties do not keep index order.
      for (int j = k + 1; j < actorCount; j++) {
        if (zorder[order[j]] < zorder[order[k]] ||
            zorder[order[j]] == zorder[order[k]]) {
          byte swap = order[j];
          order[j] = order[k];
          order[k] = swap;
        }
      }
    }

    return order;
  }

  public final void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final void stopThread() {
    gameThread = null;
  }

  /**
   * Load internal text strings.
   *
   * @param id text ID (1-based)
   * @return dialog text
   */
  private String getDialogLine(int id) {
    StringBuffer line = new StringBuffer();

    // Text IDs are 1-based.
    for (int j = 0; j < textLengths[id-1]; j++) {
    	line.append(textChars[textOffsets[id-1]+j]);
    }

    return line.toString();
  }

  public  Animation[]	spriteSets = new Animation[10];           // sprite sets
  public  Image      	shadow0;                               		// shadow sprite image
  public  Image      	shadow1;                               		// shadow sprite image

  
  /**
   * Load level from files.
   *
   * @param mapFile level file
   */
  private void loadMap(String mapFile) throws Exception {
	  // Level map
	  mapImage = null;

	  if (stage != 4) {
		  mapImage = Image.createImage(128, 110);
	  } else {
		  mapImage = Image.createImage(128, 48);
	  }
	  
	  InputStream in = getClass().getResourceAsStream(mapFile);
	  DataInputStream dis = new DataInputStream(in);
      
      // Game layers
      mapWidth = dis.readByte();
      mapHeight = dis.readByte();

      // ground layer, two tiles per byte
      int len = mapWidth * mapHeight;
      
      // Each byte holds two 4-bit ground tile numbers, so the byte count is half the cell count,
      // rounded up. A 21 x 13 map has 273 cells and needs 137 bytes.
      byte[] packedGround = new byte[len/2 + len%2];
      
      dis.read(packedGround);
      groundMap = new byte[mapWidth][mapHeight];
      topMap = new byte[mapWidth][mapHeight];
      int k = 0;
      boolean highNibble = true;
      
      for (byte y = 0; y < mapHeight; y++) {
        for (byte x = 0; x < mapWidth; x++) {
          // The mask turns the signed byte into 0..255, so that c/16 gives the high nibble and not
          // a negative value. Byte 0xA3 becomes 163 and yields ground tiles 10 and 3.
          int c = packedGround[k] & 0xFF;
          
          // The high nibble fills the first cell and the low nibble the next. k moves on only
          // after every second cell, so ground tile numbers are always 0..15.
          if (highNibble) {
        	  groundMap[x][y] = (byte)(c/16);
          } else {
          	groundMap[x][y] = (byte)(c%16);
          }
          
          highNibble = !highNibble;
          if (highNibble) {
        	  k++;
          }
        }
      }
      
      // foreground layer
      for (int j = 0; j < mapHeight; j++) {
        for (int i = 0; i < mapWidth; i++) {
          topMap[i][j] = dis.readByte();
        }
      }

      // load ground images
      loadTiles();

      // load level sprites
      actorCount = dis.readByte();
      actors = new Sprite[actorCount];

      for (int i = 0; i < actorCount; i++) {
    	  // sprite type
    	  int type = dis.readByte();
    	  // Sprite types are 1-based in the file and 0-based in memory.
    	  type--;

    	  actors[i] = new Sprite(Engine.game, type);

    	  if (type == 0) {
    		  actors[type].onScreen = true;
    	  }
    	  
    	  // unused
    	  dis.readShort();

    	  // default position
    	  actors[i].posX = actors[i].anchorX = (short)(dis.readByte() *16);
    	  // Positions are stored in tiles and turned into pixels. posY is clamped to MAX_Y, but
    	  // anchorY keeps the stored value.
    	  actors[i].posY = actors[i].anchorY = (short)(dis.readByte() *16);

    	  if (actors[i].posY > MAX_Y) {
    		  actors[i].posY = MAX_Y;
    	  }

    	  // load sprite set
    	  if (spriteSets[type] == null) {
          loadSpriteSet("f" + Integer.toString(type), type);
    	  }

    	  //hp识别
			if (type==0) {
				// Player health 60 matches the 60 px HUD bar. health is a byte, so 127 for type 8
				// is the largest possible value.
				actors[i].maxHealth=actors[i].health=60;	
			}else if (type==2) {
				actors[i].maxHealth=actors[i].health=90;
			}else if (type==4) {
				actors[i].maxHealth=actors[i].health=100;
			}else if (type==6) {
				actors[i].maxHealth=actors[i].health=110;
			}else if (type==8) {
				actors[i].maxHealth=actors[i].health=127;
			}else {
				actors[i].maxHealth=actors[i].health=4;
			}
      }

      // actor draw order
      drawOrder = sortOrder();

      // load event script
      eventCount = dis.readByte();

      // Condition and action lengths depend on the code: conditions EVALWAYS and EVCLEARED are 1
      // byte, EVDEAD 2, EVARCLOSE 4. Actions EVRESET are 1 byte, EVSAVE, EVTEXTCUT and EVBANNER 2,
      // EVTEXTSCRIPT 3.
      eventConditions = new byte[eventCount][/* criteria */][];
      eventActions = new byte[eventCount][/* events */][];
      eventDone = new boolean[eventCount];
      
      int condCount;   // event conditions and actions
      int actCount;
      
      for (int i = 0; i < eventCount; i++) {
    	  eventDone[i] = false;
    	  
    	  // 读取条件
    	  condCount = dis.readByte();
    	  eventConditions[i] = new byte[condCount][];
    	  for (int y = 0; y < condCount; y++) {
    		  byte code = dis.readByte();
    		  switch (code) {
    		  	case EVALWAYS:
    			case EVCLEARED:
    			  // condition code only
    			  eventConditions[i][y] = new byte[1];
    			  eventConditions[i][y][0] = code;
    			  break;
    			case EVARCLOSE:
    			  eventConditions[i][y] = new byte[4];
    			  eventConditions[i][y][0] = code;
    			  eventConditions[i][y][1] = dis.readByte();	// 人物ID
    			  eventConditions[i][y][2] = dis.readByte();  // x坐标（格）
    			  eventConditions[i][y][3] = dis.readByte();
    			  break;
    			case EVDEAD:
    			  eventConditions[i][y] = new byte[2];
    			  eventConditions[i][y][0] = code;
    			  eventConditions[i][y][1] = dis.readByte(); // sprite ID
    			  break;
    			default:
    			  break;
    		  }
    	  }

    	  // 读取动作
    	  actCount = dis.readByte();
    	  eventActions[i] = new byte[actCount][];
    	  for (int y = 0; y < actCount; y++) {
    		  byte code = dis.readByte();
    		  switch (code) {
    		  	case EVSAVE:
    		  	case EVTEXTCUT:
    		  	case EVBANNER:
    			  eventActions[i][y] = new byte[2];
    			  eventActions[i][y][0] = code;
    			  eventActions[i][y][1] = dis.readByte();
    			  break;
    			case EVTEXTSCRIPT:
    			  eventActions[i][y] = new byte[3];
    			  eventActions[i][y][0] = code;
    			  eventActions[i][y][1] = dis.readByte();	// 人物头像id
    			  eventActions[i][y][2] = dis.readByte();	// 文字信息id
    			  break;
    		  	case EVRESET:
				eventActions[i][y] = new byte[1];
				eventActions[i][y][0] = code;
    			  break;
    			default:
    			  break;
    		  }
    	  }
      }

      // The remaining bytes are read into a buffer that grows by 1024 bytes whenever it fills. The
      // total read so far is kept in off, and textBytes is trimmed to exactly that length.
      byte[] buffer = new byte[1024];
      int off = 0;

      // load string data (rest of the file)
      while ((k = in.read(buffer, off, buffer.length-off)) != -1) {
        if ((off += k) == buffer.length) {
          byte[] grown = new byte[buffer.length + 1024];
          System.arraycopy(buffer, 0, grown, 0, off);
          buffer = grown;
        }
      }
      dis.close();

      byte[] textBytes = new byte[off];
      System.arraycopy(buffer, 0, textBytes, 0, off);
      buffer = null;

      // UTF-16 text, entries separated by '|', first entry is the entry count
		textChars = new char[textBytes.length / 2];
	      // The rest of the file is big-endian UTF-16 text. The position of every '|' is recorded,
	      // and each entry runs from one separator to the next.
	      short[] found = new short[textBytes.length / 2];

	      int separatorCount = 0;

	      for (int a = 0; a < textBytes.length; a += 2) {
	        textChars[a / 2] = (char)(textBytes[a] * 256 + (textBytes[a + 1] & 0xFF));

	        if (textChars[a / 2] == '|') {
	          found[separatorCount] = (short)(a / 2);
	          separatorCount++;
	        }
		  
	      }

	      short[] separators = new short[separatorCount];
	      System.arraycopy(found, 0, separators, 0, separatorCount);
	      // The text before the first '|' is a decimal entry count. It must equal the number of
	      // '|' separators, or the offset and length tables will not line up with the text.
	      short num = (short)Integer.parseInt(new String(textChars, 0, separators[0]));
	      this.textOffsets = new short[num];
	      this.textLengths = new short[num];

	      // For the text "2|ab|cd" the separators are at 1 and 4. Entry 0 starts at 2 with length
	      // 4-1-1=2, and the last entry starts at 5 with length 7-4-1=2.
	      for (int a = 0; a < separators.length - 1; a++) {
	        textOffsets[a] = (short)(separators[a] + 1);
	        textLengths[a] = (short)(separators[a + 1] - separators[a] - 1);
	      }

	      textOffsets[num - 1] = (short)(separators[separators.length - 1] + 1);
	      textLengths[num - 1] = (short)(textChars.length - separators[separators.length - 1] - 1);


      resetLevel();
  }

  /**
   * Load ground tilesets.
   */
  private void loadTiles() {
    try {
      // Each array must be longer than the largest tile number used in that stage's maps, because
      // tile numbers index it directly.
      if (stage == 0) {
    	  tileImages = new Image[102];
      } else if (stage == 1) {
    	  tileImages = new Image[44];
      } else if (stage == 2 || stage == 3) {
    	  tileImages = new Image[127];
      } else if (stage == 4) {
    	  tileImages = new Image[49];
    	  
    	  if (bgImage == null) {
    		  bgImage = Image.createImage("/c3.png");
    	  }
      } else {
    	  tileImages = new Image[48];
      }

      // determine tileset
      byte tileset = stage;

      // Stage 3 shares tileset 2, and every stage above 5 uses tileset 5.
      if (tileset == 3) {
    	  tileset = 2;
      }else if (tileset > 5) {
    	  tileset = 5;
      }

      // read archive for ground file
      InputStream in = getClass().getResourceAsStream("/ground/g" + Integer.toString(tileset) + "/a.bin");
      DataInputStream dis = new DataInputStream(in);
      
      // read tile sizes
      // The first byte is the tile count, followed by one short per tile giving its stored size.
      // loadTile reopens the resource and skips past this header.
      byte tileCount = dis.readByte();
      short[] tileSizes = new short[tileCount];

      for (int a = 0; a < tileCount; a++) {
    	  tileSizes[a] = dis.readShort();
      }
      
      in.close();

      // load every tile used by the map
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapWidth; x++) {
          byte tile = groundMap[x][y];
          
          // Only the tiles that the map actually uses are decoded, and each one only once, even if
          // it appears in many cells.
          if (tileImages[tile] == null) {
            tileImages[tile] = loadTile(tileCount, tileSizes, tile, tileset);
          }
          
          tile = topMap[x][y];

          if (tileImages[tile] == null) {
            tileImages[tile] = loadTile(tileCount, tileSizes, tile, tileset);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Load one tile image from the tileset archive.
   * 地图块的图片加载
   * @param tileCount number of tiles in the archive
   * @param sizes tile data sizes
   * @param tile tile
   * @param tileset archive
   */
  private Image loadTile(int tileCount, short[] sizes, int tile, int tileset) {
	    // map tile index to archive index
	    if (tileset == 1 && tile > 13) {
	      // Map tile numbers above these limits are shifted down before they index the archive. In
	      // tileset 1, map tile 20 reads archive entry 17.
	      tile -= 3;
	    }
	    else if ((tileset == 2 || tileset == 3) && tile > 14) {
	      tile--;
	    }
	    else if (tileset == 4 && tile > 2) {
	      tile -= 13;
	    }
	    else if ((tileset == 5 || tileset==6|| tileset==7) && tile > 14) {
	      tile--;
	    }

	    Image img = null;

	    // skip header and the preceding tiles
	    int tileOffset = 1+2*tileCount;
	    
	    // Archive layout is one count byte, then tileCount big-endian tile sizes, then the tile
	    // data back to back. With sizes {100,200,50}, tile 2 starts at 1+6+100+200 = 307.
	    for (int i = 0; i < tile; i++) {
	    	tileOffset += sizes[i];
	    }
	    
	    // read tile data
	    InputStream in = getClass().getResourceAsStream("/ground/g" + Integer.toString(tileset) + "/a.bin");
	    DataInputStream dis = new DataInputStream(in);

	    try {
	      // build png data bytes (with header and footer)
	      byte[] pngFile = new byte[sizes[tile] + 30];
	      // Tiles are stored without the fixed leading 18 and trailing 12 bytes. Those bytes are
	      // put back around the data, which is why the buffer is the tile size plus 30.
	      System.arraycopy(pngHeader, 0, pngFile, 0, 18);
	      System.arraycopy(pngFooter, 0, pngFile, pngFile.length-12, 12);

	      dis.skip(tileOffset);
	      dis.readFully(pngFile, 18, sizes[tile]);
	      
	      img = Image.createImage(pngFile, 0, pngFile.length);
	      in.close();
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	    }

	    return img;
	  }
  
  /**
   * Reset camera movement and states.
   */
  private void resetLevel() {
    scrollX = lastScrollX = scrollY = 0;

    for (int j = 0; j < actorCount; j++) {
      actors[j].state = 0;
      actors[j].frame = 0;
      actors[j].previousState = 0;
    }

    // reset maps
    mapBuffer = null;

    // reset key states
    keyDelay = heldKey = releasedKey = 0;
  }

  private boolean eventRunning;		// 当前events激活状态
  public  static boolean strongHit; // set when a strong enemy attack hits the player
  
  /**
   * Test event preconditions, and run associated actions.
   */
  private void runEvents() {
    for (int j = 0; j < eventCount; j++) {
      if (eventDone[j]) {
        continue;
      }

      if (!checkEvent(j)) {
        continue;
      }

      // run event action
      eventRunning = true;
      // The event is marked done before it runs, so a blocking dialog cannot trigger it a second
      // time.
      eventDone[j] = true;
      runEvent(j);
      eventRunning = false;
      
      // 过关或者返回主菜单，立即终止
      if (screen == LOADING || screen == TITLE) {
        // EVRESET clears the event arrays, so the loop must stop as soon as the level ends.
        return;
      }
    }
  }

  /**
   * Test for event activation.
   *
   * @param id event ID
   * @return event 激活状态
   */
  private boolean checkEvent(int id) {
    for (int j = 0; j < eventConditions[id].length; j++) {
      boolean expr = false;

      switch (eventConditions[id][j][0]) {
    case EVALWAYS:
      // always true
      expr = true;
		break;
    // Sprite IDs and columns in scripts are 1-based. Column 10 is reached at anchorX 144.
    case EVARCLOSE:
      // 达到地图位置
      expr = actors[eventConditions[id][j][1]-1].anchorX >= (eventConditions[id][j][2]-1)*16;
		break;
    case EVDEAD:
      // 人物血量为零
      expr = actors[eventConditions[id][j][1]-1].health <= 0;
		break;
    case EVCLEARED:
      // 所有怪物死亡
      for (int k = 1; k < actorCount; k++) {
        // Any living enemy fails this at once. Actor 0, the player, is not counted.
        if (!actors[k].disabled) {
          return(false);
        }
      }

      expr = true;
		break;
    default:
      break;
      }

      // 所有条件必须同时满足
      if (!expr) {
    	  // All conditions must hold, and an event with no conditions always fires.
    	  return(false);
      }
    }

    // all conditions met
    return(true);
  }

  /**
   * Execute an event script.
   *
   * @param id event ID
   */
  private void runEvent(int id) {
    for (int l = 0, le = eventActions[id].length; l < le; l++) {
      switch (eventActions[id][l][0]) {
		case EVSAVE:
		  // Parameter 1 returns to the title, and parameter 0 saves the next stage.
		  if (eventActions[id][l][1] == 1) {
			  setScreen(TITLE);
			  break;
		  }
		  
		  if (eventActions[id][l][1] == 0) {
			  saveGame(true);
		  }
		  break;
		case EVTEXTSCRIPT:
		  dialogActive = true;
		  dialogFace = eventActions[id][l][1];
		  
		  // 每一个话框的人物头像设置
		  dialogPortrait = null;
		  
		  try {
			dialogPortrait = Image.createImage("/h" + Integer.toString(dialogFace) + ".png");
		  } catch (IOException e) {
			e.printStackTrace();
		  }
		  
		  dialogText = getDialogLine(eventActions[id][l][2]);
		  setScreen(DIALOG);
		  
		  // This blocks the game thread until drawDialog clears dialogActive, which happens on the
		  // UI thread. waitFrame keeps paint running so that can happen, and tick reveals one more
		  // character per frame.
		  while (dialogActive) {
		  tick++;
		  waitFrame(66);
		  }
		  
		  break;
		case EVTEXTCUT:
		  dialogActive = true;
		  dialogFace = -1;
		  
		  // 没有人物头像
		  dialogPortrait = null;
		  
		  dialogText = getDialogLine(eventActions[id][l][1]);
		  setScreen(DIALOG);
		  
		  while (dialogActive) {
		    tick++;
		    waitFrame(66);
		  }
		  
		  break;
		// This frees all level data. After stage 7 the save is deleted and the title is shown;
		// otherwise the next load starts. The screen changes first, so that paint and the keys no
		// longer reach the freed data.
		case EVRESET:
		    if (stage >= 7) {
		      // last stage finished
		    	try {
		        RecordStore.deleteRecordStore(RECORDSTORE_ID);
			    } catch (RecordStoreException e) {
			        e.printStackTrace();
			    }
			      
			    stage = 0;
			    setScreen(TITLE);
		    }else {
		    	setScreen(LOADING);
		    }

		    // 过关后对数据的清除处理
		    groundMap = null;
		    topMap = null;
		    actors = null;
		    
		    // free resources
		    for (int j = 0; j < spriteSets.length; j++) {
		      spriteSets[j] = null;
		    }
		    tileImages = null;

		    eventConditions = null;
		    eventActions = null;
		    textChars = null;
		    textOffsets = null;
		    textLengths = null;        

		    drawOrder = null;

		    break;
		case EVBANNER:
		 // banner image
		  bannerId = eventActions[id][l][1];
		  
		    bannerImage = null;
		    
		    // Banner 0 means no banner image.
		    if (bannerId != 0) {
		        try {
		          bannerImage = Image.createImage("/b" + String.valueOf(bannerId) + ".png");
		        }
		        catch (Exception nx) {
		          nx.printStackTrace();
		        }
		    }

		    break;
		default:
		  break;
      }
    }
  }

  /**
   * Save the game.
   *
   * Records (full save):
   * 1: stage, actorCount, eventCount, scrollX, lastScrollX
   * 2: map width, map height, ground layer, foreground layer
   * 3: 14 bytes per actor
   * 4..: one record per event (conditions padded to 4, actions to 3 bytes)
   * then text characters, text offsets, text lengths
   *
   * A stage save has a single record: next stage and player health.
   *
   * @param stageOnly true to save only the reached stage
   */
  private void saveGame(boolean stageOnly) {
	    // The store is deleted and recreated, so the records are numbered again from 1. loadGame
	    // reads them at fixed numbers: 1, 2, 3, then 4 plus the event index.
	    RecordStore rs = null;

	    if (hasRecord(RECORDSTORE_ID)) {
	      try {
	        RecordStore.deleteRecordStore(RECORDSTORE_ID);
	      }
	      catch (RecordStoreException rx) {
	        rx.printStackTrace();
	      }
	    }

	    try {
	      rs = RecordStore.openRecordStore(RECORDSTORE_ID, true);
	      byte[] scratch;
	      int sp = 0;

	      if (stageOnly) {
	        // special case: level data only
	        scratch = new byte[2];
	        // A stage save is exactly two bytes, the next stage and the player's health. loadGame
	        // tells it apart by that length.
	        scratch[0] = (byte)(stage + 1);
	        scratch[1] = actors[0].health;
	        rs.addRecord(scratch, 0, 2);
	      }
	      else {
	        scratch = new byte[7];
	        scratch[sp++] = stage;
	        scratch[sp++] = actorCount;
	        scratch[sp++] = eventCount;
	        scratch[sp++] = (byte)((scrollX >> 8) & 0xFF);
	        scratch[sp++] = (byte)(scrollX & 0xFF);
	        scratch[sp++] = (byte)((lastScrollX >> 8) & 0xFF);
	        scratch[sp++] = (byte)(lastScrollX & 0xFF);
	        rs.addRecord(scratch, 0, 7);
	        // map
	        scratch = new byte[2 + 2*mapWidth*mapHeight];
	        sp = 0;
	        scratch[sp++] = mapWidth;
	        scratch[sp++] = mapHeight;
	        for (int y = 0; y < mapHeight; y++) {
	          for (int x = 0; x < mapWidth; x++) {
	            // The ground layer fills bytes 2.. and the foreground layer follows w*h bytes
	            // later.
	            scratch[sp+mapWidth*mapHeight] = topMap[x][y];
	            scratch[sp++] = groundMap[x][y];
	          }
	        }
	        rs.addRecord(scratch, 0, 2 + 2*mapWidth*mapHeight);

	        // actors
	        scratch = new byte[14 * actorCount];
	        // Each actor takes 14 bytes, shorts big-endian, in the order loadGame reads them.
	        sp = 0;
	        for (int j = 0; j < actorCount; j++) {
	          scratch[sp++] = (byte)((actors[j].posX >> 8) & 0xFF);
	          scratch[sp++] = (byte)(actors[j].posX & 0xFF);
	          scratch[sp++] = (byte)((actors[j].posY >> 8) & 0xFF);
	          scratch[sp++] = (byte)(actors[j].posY & 0xFF);
	          scratch[sp++] = (byte)((actors[j].anchorX >> 8) & 0xFF);
	          scratch[sp++] = (byte)(actors[j].anchorX & 0xFF);
	          scratch[sp++] = (byte)((actors[j].anchorY >> 8) & 0xFF);
	          scratch[sp++] = (byte)(actors[j].anchorY & 0xFF);
	          scratch[sp++] = actors[j].spriteType;
	          scratch[sp++] = actors[j].health;
	          scratch[sp++] = actors[j].maxHealth;
	          if (actors[j].disabled) {
	            // hide disabled actors
	            actors[j].onScreen = false;
	          }
	          // Disabled actors are also marked off-screen in the live game before their flag is
	          // written.
	          scratch[sp++] = (byte)(actors[j].onScreen ? 1 : 0);
	          scratch[sp++] = actors[j].facing;
	          scratch[sp++] = (byte)(actors[j].disabled ? 1 : 0);
	        }
	        rs.addRecord(scratch, 0, 14 * actorCount);

	        // events
	        for (int j = 0; j < eventCount; j++) {
	          // Each event record has 3 header bytes, then conditions padded to 4 bytes and
	          // actions to 3 bytes. Fixed sizes let loadGame read them at fixed positions.
	          scratch = new byte[3 +
	              eventConditions[j].length*4 +
	              eventActions[j].length*3];
	          sp = 0;
	          scratch[sp++] = (byte)(eventConditions[j].length);
	          scratch[sp++] = (byte)(eventActions[j].length);
	          scratch[sp++] = (byte)(eventDone[j] ? 1 : 0);
	          for (int k = 0; k < eventConditions[j].length; k++) {
	            for (int l = 0; l < 4; l++) {
	              if (l >= eventConditions[j][k].length) {
	                // unused parameters
	                scratch[sp++] = (byte) -2;
	              }
	              else {
	                scratch[sp++] = eventConditions[j][k][l];
	              }
	            }
	          }
	          for (int k = 0; k < eventActions[j].length; k++) {
	            for (int l = 0; l < 3; l++) {
	              if (l >= eventActions[j][k].length) {
	                // unused parameters
	                scratch[sp++] = (byte) -2;
	              }
	              else {
	                scratch[sp++] = eventActions[j][k][l];
	              }
	            }
	          }
	          rs.addRecord(scratch, 0, scratch.length);
	        }

	        // strings
	        scratch = new byte[textChars.length*2];
	        sp = 0;
	        for (int j = 0, je = textChars.length; j < je;) {
	          scratch[sp++] = (byte)((textChars[j] >> 8) & 0xFF);
	          scratch[sp++] = (byte)(textChars[j++] & 0xFF);
	        }
	        rs.addRecord(scratch, 0, scratch.length);
	        scratch = new byte[textOffsets.length*2];
	        sp = 0;
	        for (int j = 0; j < textOffsets.length; j++) {
	          scratch[sp++] = (byte)((textOffsets[j] >> 8) & 0xFF);
	          scratch[sp++] = (byte)(textOffsets[j] & 0xFF);
	        }
	        rs.addRecord(scratch, 0, scratch.length);
	        scratch = new byte[textLengths.length*2];
	        sp = 0;
	        for (int j = 0; j < textLengths.length; j++) {
	          scratch[sp++] = (byte)((textLengths[j] >> 8) & 0xFF);
	          scratch[sp++] = (byte)(textLengths[j] & 0xFF);
	        }
	        rs.addRecord(scratch, 0, scratch.length);
	      }

	      // close recordstore
	      rs.closeRecordStore();
	      rs = null;
	      System.gc();
	    }

	    catch (RecordStoreException rx) {
	      rx.printStackTrace();
	      // a failed save still closes the store it opened
	      if (rs != null) {
	        try {
	          rs.closeRecordStore();
	        }
	        catch (RecordStoreException cx) {
	          cx.printStackTrace();
	        }
	      }
	    }
	  }

  /**
   * Load the saved game, or the first level when there is none.
   */
  public final void loadGame() {
    RecordStore store = null;

    if (hasRecord(RECORDSTORE_ID)) {
      try {
        store = RecordStore.openRecordStore(RECORDSTORE_ID, false);
        byte[] record = store.getRecord(1);
        int rp = 0;

        if (record.length == 2) {
          // stage save
          stage = record[rp++];

          // A stage number above 7 means the last stage was passed, so the player is asked whether
          // to delete the save.
          if (stage > 7) {
            // game already finished
            store.closeRecordStore();
            store = null;

            setScreen(CONFIRM);
            cursor = 1;

            return;
          }

          loadMap("/c" + Integer.toString(stage) + ".bin");
          // health carries over into these stages
          if (stage == 1 || stage ==3 || stage ==6 || stage ==7) {
        	  // For other stages the health keeps the value set by loadMap.
        	  actors[0].health = record[rp++];
          }
        }
        else {
          stage = record[rp++];
          actorCount = record[rp++];
          eventCount = record[rp++];
          scrollX = (short)(((record[rp++] << 8) & 0xFF00) +
                            (record[rp++] & 0xFF));
          lastScrollX = (short)(((record[rp++] << 8) & 0xFF00) +
                                (record[rp++] & 0xFF));
          // map
          record = store.getRecord(2);
          rp = 0;
          mapWidth = record[rp++];
          mapHeight = record[rp++];
          groundMap = new byte[mapWidth][mapHeight];
          topMap = new byte[mapWidth][mapHeight];

          for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
              topMap[x][y] = record[rp+mapWidth*mapHeight];
              groundMap[x][y] = record[rp++];
            }
          }

          // actors
          record = store.getRecord(3);
          rp = 0;
          actors = new Sprite[actorCount];
          for (int j = 0; j < actorCount; j++) {
            // The sprite is created as type 0 and its real type is restored from the record on the
            // next lines.
            actors[j] = new Sprite(Engine.game, 0);
            actors[j].posX = (short)(((record[rp++] << 8) & 0xFF00) +
                                     (record[rp++] & 0xFF));
            actors[j].posY = (short)(((record[rp++] << 8) & 0xFF00) +
                                     (record[rp++] & 0xFF));
            actors[j].anchorX = (short)(((record[rp++] << 8) & 0xFF00) +
                                        (record[rp++] & 0xFF));
            actors[j].anchorY = (short)(((record[rp++] << 8) & 0xFF00) +
                                        (record[rp++] & 0xFF));
            actors[j].spriteType = record[rp++];
            actors[j].health = record[rp++];
            actors[j].maxHealth = record[rp++];
            actors[j].onScreen = record[rp++] == 1;
            actors[j].facing = record[rp++];
            actors[j].disabled = record[rp++] == 1;
            if (spriteSets[actors[j].spriteType] == null) {
              loadSpriteSet("f" + Integer.toString(actors[j].spriteType),
                            actors[j].spriteType);
            }
          }

          // actor draw order
          drawOrder = sortOrder();

          // events
          eventConditions = new byte[eventCount][][];
          eventActions = new byte[eventCount][][];
          eventDone = new boolean[eventCount];
          for (int j = 0; j < eventCount; j++) {
            record = store.getRecord(4 + j);
            int ep = 0;
            byte condCount = record[ep++];
            byte actCount = record[ep++];
            eventDone[j] = record[ep++] == 1;
            eventConditions[j] = new byte[condCount][4];
            eventActions[j] = new byte[actCount][3];
            for (int k = 0; k < condCount; k++) {
              // Conditions are read at a 4-byte stride and actions at a 3-byte stride, matching
              // the padding written by saveGame.
              eventConditions[j][k][0] = record[ep+k*4];
              eventConditions[j][k][1] = record[ep+k*4+1];
              eventConditions[j][k][2] = record[ep+k*4+2];
              eventConditions[j][k][3] = record[ep+k*4+3];
            }
            for (int k = 0; k < actCount; k++) {
              eventActions[j][k][0] = record[ep+condCount*4+k*3];
              eventActions[j][k][1] = record[ep+condCount*4+k*3+1];
              eventActions[j][k][2] = record[ep+condCount*4+k*3+2];
            }
          }

          // strings
          record = store.getRecord(4+eventCount);
          textChars = new char[record.length / 2];
          for (int j = 0, je = record.length; j < je;) {
            textChars[j/2] = (char)
                             (
                             ((record[j++] << 8) & 0xFF00) +
                             (record[j++] & 0xFF)
                             );
          }
          record = store.getRecord(4+eventCount+1);
          textOffsets = new short[record.length / 2];
          for (int j = 0; j < record.length;) {
            textOffsets[j/2] = (short)
                               (
                               ((record[j++] << 8) & 0xFF00) +
                               (record[j++] & 0xFF)
                               );
          }
          record = store.getRecord(4+eventCount+2);
          textLengths = new short[record.length / 2];
          for (int j = 0; j < record.length;) {
            textLengths[j/2] = (short)
                               (
                               ((record[j++] << 8) & 0xFF00) +
                               (record[j++] & 0xFF)
                               );
          }

          // A restored game draws the scene at once, without a banner.
          bannerId = 0;

          // map image, painted whole on the first frame
          mapImage = Image.createImage(128, stage != 4 ? 110 : 48);
          mapBuffer = null;

          // Load tiles
          loadTiles();
        }

        // close recordstore
        store.closeRecordStore();
        store = null;
        System.gc();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    else {
      try {
        loadMap("/c0.bin");
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Test for existence of a named recordstore.
   *
   * @param storeName store name
   * @return true if the store exists
   */
  private static boolean hasRecord(String storeName) {
    String[] recs = RecordStore.listRecordStores();
    
    // listRecordStores returns null when the suite owns no stores.
    if (recs == null) {
    	return false;
    }
    
    for (String rec : recs) {
      if (rec.equals(storeName)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Load internal sprite resources.
   *
   * @param name media path
   * @param ref resource reference
   * @throws IOException error during load
   */
  private void loadSpriteSet(String name, int ref) throws IOException {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + name  + ".til"));

    // build tileset
    short[][] set = new short[dis.readShort()][];
    // The .til file is a count, then four shorts per rectangle. The .dat frames hold 4 bytes per
    // entry, and the .2ms sequences are byte lists.
    for (short a = 0; a < set.length; a++) {
      set[a] = new short[4];
      for (int c = 0; c < 4; c++) {
        set[a][c] = dis.readShort();
      }
    }
    dis.close();

    dis = new DataInputStream(getClass().getResourceAsStream("/" + name  + ".dat"));
    byte[][] frames = new byte[dis.readShort()][];

    for (int a = 0; a < frames.length; a++) {
      frames[a] = new byte[dis.readByte()*4];
      for (int b = 0, be = frames[a].length; b < be; b++) {
        frames[a][b] = dis.readByte();
      }
    }
    dis.close();

    dis = new DataInputStream(getClass().getResourceAsStream("/" + name  + ".2ms"));

    byte[][] sequence = new byte[dis.readShort()][];
    for (int a = 0; a < sequence.length; a++) {
      sequence[a] = new byte[dis.readByte()];
      for (int b = 0, be = sequence[a].length; b < be; b++) {
        sequence[a][b] = dis.readByte();
      }
    }
    dis.close();

    // Load image
    Image image = Image.createImage("/" + name  + ".png");

    // Sprite sets are indexed by sprite type, so the ten slots allow types 0..9.
    spriteSets[ref] = new Animation();
    spriteSets[ref].rects = set;
    spriteSets[ref].frames = frames;
    spriteSets[ref].sequences = sequence;
    spriteSets[ref].image = image;
  }

  /**
   * Draw an image with a wavy wipe transition.
   *
   * @param g graphics context
   * @param index iteration
   * @param max total iterations
   * @param img image to wipe
   * @param ax anchor x
   * @param ay anchor y
   */
  private void drawWipe(Graphics g, int index, int max, Image img, int ax, int ay) {
    // index is clamped to max, so the image is complete from frame max onward. With max 30 that is
    // after about 2 seconds of LOGO frames.
    if (index > max) {
    	index = max;
    }

    int imw = img.getWidth();
    int imh = img.getHeight();
    // Half the image width is used as the horizontal centre of each growing bar.
    int halfWidth = imw / 2;

    // bar width
    int width = imw * index / max;
    // 水波浪动倍率
    int amplitude = imw * (max - index)/48;

    // The wave phase advances 45 degrees per frame. 2880 is 8 times 360, so eight full waves are
    // spread over the image height.
    int degree = 360 * index / 8;
    int incr = 2880 / imh;

    // one bar per image line
    for (int j = 0; j < imh; j++) {
      // horizontal line offset
      int dx = amplitude * sin(degree) >> 10;
      // Each image row is clipped to a single line. Its width grows from 0 to the full image while
      // its sideways offset shrinks to 0. A 96 px wide image with max 30 starts with a 60 px
      // swing. The sine is scaled by 1024, so >>10 brings it back to pixels.
      g.setClip(ax+halfWidth - width/2 + dx, ay+j, width, 1);
      g.drawImage(img, ax+dx, ay, 0);
      degree += incr;
    }
  }
  
  /**
   * Initialise a sine lookup table (360 deg), scaled by 1024.
   */
  private static void initSinTable() {
    sinTable = new short[360];

    // This is an integer recurrence in one-degree steps, and a radian is about 57 degrees. diff
    // holds the value times 57 and k the slope, and each step moves one by the other. The first
    // step gives 1024/57 = 17 for sin(1°).
    int k = 1024 * 57;
    int diff = 0;

    for (int j = 0; j < 360; j++) {
      int num = diff / 57;
      sinTable[j] = (short) num;
      k -= num;
      diff += (k / 57);
    }

    // Rounding drifts over the steps, so the exact values at 180 and 270 degrees are forced.
    sinTable[180] = 0;  // rounding error
    sinTable[270] = -1024;
  }

  /**
   * Wrap sine for extended angle value.
   *
   * @param deg degrees
   * @return sin value
   */
  private static short sin(int deg) {
    // Angles must not be negative, because % keeps the sign and would give a negative index.
    return sinTable[deg%360];
  }

  public final void showNotify() {
	    // The next paint redraws the full scene, for example behind the pause menu.
	    justShown = true;
  }

  public final void hideNotify() {
	    // Hiding pauses the game and stops the music. Only the right soft key or back resumes it.
	    paused = true;
	    
	    // suspend music
	    if (music != null && music.getState() == Player.STARTED) {
	    	try {
	    		music.stop();
	    	} catch (MediaException e) {
	    		 e.printStackTrace();
	    	}
	    }
  }
  
  private Image menuImage;					// main menu background image
  private Image butImage;           		// menu arrows
  private Image textImage;					// menu text image
  private Image frameImage;					// dialog frame
  // 游戏界面 
  private static final int LOGO=0;
  private static final int STORY=1;
  private static final int TITLE=2;		// main menu
  private static final int SOUND=3; 		// 声音设置
  private static final int HELP=4;          	// 规则介绍
  private static final int INFO=5;         	// credits
  private static final int GAME=6;  		// 游戏状态
  private static final int DIALOG=7;        	// inline dialog
  private static final int LOADING=8;   	// loading screen
  private static final int CONFIRM=9;  	// delete saved game
  private static final int OPTION=10;    	// pause menu
  
  // facing
  static final byte FACE_RIGHT=0;
  static final byte FACE_LEFT=1;
  // moveCamera directions
  static final int MOVE_RIGHT=1;
  static final int MOVE_LEFT=2;
  private static final int MOVE_UP=3;
  private static final int MOVE_DOWN=4;
  // isBlocked directions
  private static final int BLOCK_BELOW=1;
  private static final int BLOCK_ABOVE=2;
  private static final int BLOCK_RIGHT=3;
  private static final int BLOCK_LEFT=4;
  private static final int  PASS	= 2;					// vertical attack range
  private static final int  HIT	   = 25;					// collision range
  private static final int  MAX_Y = 100;             	// lowest start position of a sprite

  // event conditions
  private static final byte EVALWAYS   = 1;			// always true
  private static final byte EVARCLOSE  = 2;			// sprite reached a map column
  private static final byte EVDEAD     = 3;			// sprite health is zero
  private static final byte EVCLEARED  = 4;		  	// 地图上所有怪物死亡
  // event actions
  private static final byte EVSAVE       = 1;		// back to menu (1) or save the next stage (0)
  private static final byte EVTEXTSCRIPT = 2;		// dialog (with face)
  private static final byte EVTEXTCUT    = 3;		// dialog without face
  private static final byte EVRESET      = 4;		// 过关
  private static final byte EVBANNER     = 5;		// banner showing
  
  private static final String RECORDSTORE_ID="BJATTACK";		// recordstore internal name
}
