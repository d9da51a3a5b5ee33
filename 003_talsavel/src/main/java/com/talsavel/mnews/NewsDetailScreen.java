package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.talsavel.framework.Device;
import com.talsavel.framework.Graphics;
import com.talsavel.framework.ListListener;
import com.talsavel.framework.Metrics;
import com.talsavel.framework.Strings;
import com.talsavel.framework.TextPanel;

import unnamed.Article;
import unnamed.ArticleList;
import unnamed.Catalog;
import unnamed.CatalogEntry;
import unnamed.DocumentParser;
import unnamed.Node;

public class NewsDetailScreen extends BaseScreen implements ListListener
{
    private int retryState = -1; //Retry state. -1: no retry prompt, 0: retry prompt shown
    ArticleList articleList;            
    Article article;            
    int articleIndex;
    NewsTextView contentView=null;

    Downloader loader;    
    
    private Vector lines = new Vector(10);
    
    private TextPanel textMenu;
    private ExtendScreen dialog;
	private boolean extendAsked=false;

	private int mode, touchX, touchY;
	private String message;
	private static Image rightArrow, leftArrow;
    
    public NewsDetailScreen(AppHost host)
    {
        super(host);
        
        
    }

    public void onShow()
    {        
    	//Load arrow icons
    	if (rightArrow==null) {
    		try {
				rightArrow=Image.createImage("/icon/rarrow.png");
				leftArrow=Image.createImage("/icon/larrow.png");
			} catch (Exception e) {
			}
    	}
    	
    	
        if (contentView==null)
        {
            contentView=new NewsTextView(this,shell.ui,shell.textFont);
        }
        
        
        
        if (wideLayout)
            contentView.setBounds(0,Layout.margin+1,width(),height()-Layout.margin-Layout.margin);
        else
            contentView.setBounds(0,0,width(),height());        

             
        setTitle(articleList.getTitle());
        setSoftKeys(Strings.get("SFK_DETAIL"),Strings.get("SFK_BACK"));        

        contentView.setContent(article.title,""+article.body, "("+article.byline+")");
    }

    public void onActivate(boolean updateContent)
    {
        this.renderState=1;        
        Device.instance().vibrate(50);
    }

    public void cancel()
    {
        if (loader!=null) 
            loader.cancel();
    }

    public void paintContent(Graphics gfx, int y)
    {
        paintHeader(gfx,y);        
        contentView.paint(gfx,y);
    }

    public void paint(Graphics gfx)
    {
        if (pending!=0)
        {
         paintBackground(gfx);
         paintHeader(gfx,pending);        
         contentView.paint(gfx,pending);               
        }
        else if (sending)
        {
            shell.ui.drawText(gfx, "Đang gửi tin...",width()/2, height()/2, 3);
        }
        else
        {
            if (renderState<0) 
            {
                if (loader!=null) loader.paint(gfx);
                
                return;
            }
            paintBody(gfx,0,-1); 
            if (retryState==0 || mode==8 || mode == 7 || mode == 6) {
            	gfx.setClip(0,0,width(),height());
            	gfx.setColor(0xFFFFFF);
            	gfx.fillRect(0,0,width(),height());
            	paintFrame(gfx,0);	            	
            	textMenu.paint(gfx, 0);
            	paintArrows(gfx, 0);
            }
            else
            {
                paintHeader(gfx,0);        
                contentView.paint(gfx,0);     
                if (contentView.isScrolling2())
                    renderState++;
                
                if (loader!=null)
                {
                    paintFooter(gfx);
                    loader.paint(gfx);
                }
                renderState--;
            }
            
        }            
    }
    
    final void relayout() 
    {
    	Device.instance().stop();
    	
		if (wideLayout) contentView.setBounds(0, Layout.margin, width(),
				height() - Layout.margin - Layout.margin);
		else
			contentView.setBounds(0, 0, width(), height());
		
		if (retryState==0 || mode==8 || mode == 7 || mode == 6) 
		{
			showMessage(mode, message);
		}
	}
    
    final void toggleFullscreen()
    {
    	wideLayout=!wideLayout;
                
        if (wideLayout) contentView.setBounds(0,Layout.margin,width(),height()-Layout.margin-Layout.margin);
        else contentView.setBounds(0,0,width(),height());
    }

    public void handleKey(int keyCode)
    {
        if (pending!=0) return;
        if (sending) return;
        
        if (loader!=null)
        {
        	loader.handleKey(keyCode);
            return;
        }
          
        //Reset all
        if (keyCode==-1048576)
        {
        	relayout();
            renderState=1;
            return;
        }
        
        renderState=1;
        
        //Toggle fullscreen
        if (keyCode==-2097152)
        {
            toggleFullscreen();
            return;
        }
        
        if (mode == 8 || mode == 7 || mode == 6) {
        	switch (keyCode)
            {
        	case -4194304:            	                	
        	case -32:
        	case -16:
                CatalogEntry entry=(CatalogEntry)Catalog.getInstance().getEntries().elementAt(0);
                showMenu(entry.getName()+" "+UserInfo.getInstance().getCopyId(), entry.getTitle() ,this);
                setTitle(Strings.get("MENU_TITLE"));                
                return;          
            case -64:
            	if (mode == 8) {
					Device.instance().reset();
				}	            	
            	
				setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_BACK"));
				if (mode == 7) {
					mode = 0;
					handleKey(-16);									
				}
				mode = 0;
				setTitle(Strings.get("MENU_TITLE"));                	
				return;                
            default:
            	textMenu.handleKey(keyCode);
            	return;
            }
        	
        } else if (retryState==0 || mode == 8 || mode == 7 || mode == 6) {
        	if (keyCode == -32) {
        		retryState = -1;
        		handleKey(-16);
        		return;
        	} else if (keyCode == -256 || keyCode == -64) {
        		retryState=-1;
                setSoftKeys(Strings.get("SFK_DETAIL"),Strings.get("SFK_BACK"));
        		return;
        	} else {
        		textMenu.handleKey(keyCode);
        		return;
        	}
        }
        
        //Forward to sub contentView
        contentView.handleKey(keyCode);        
        
        if (keyCode==-256 || keyCode==-64)
        {                                                               
            releaseScreen(2);
            openScreen(2,this,-1);
            
            //Update selected item            
            ChannelScreen rootScreen=(ChannelScreen)getScreen(2);
            rootScreen.selectedIndex=articleIndex;
        } else if (keyCode == -16 || keyCode == -32)//View image
        {
        		         
        	// Load lan dau
            NewsImageScreen screen=(NewsImageScreen)getScreen(6);
        	String s1, s2;
        	if (screen.article!=null) s1 = screen.article.id;
        	else s1="";
        	s2 = article.id;
            if (s2.equals(s1))
            {                
                releaseScreen(6);
                openScreen(6,this,1);
            }
            else
            {
            	// Kiem tra dang ky dich vu
            	if (UserInfo.getInstance().isStatusAvailable() && UserInfo.getInstance().getStatus()!=0 && (UserInfo.getInstance().getStatus()!=1 || !this.extendAsked)) {
            			if (UserInfo.getInstance().getStatus() == 2) {
            				// Chua dang ky gia han
            				showMessage(6, UserInfo.getInstance().getStatusMessage());
            				
            				this.setTitle(Strings.get("TITLE_EXTEND"));
                    		this.setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_NO"));
            			}
            			else if (UserInfo.getInstance().getStatus() == 1) {
            				// Hoi gia han
                    		showMessage(7, UserInfo.getInstance().getStatusMessage());
                    		
                    		this.setTitle(Strings.get("TITLE_EXTEND"));
                    		this.setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_NO"));
                    		this.extendAsked = true;
            				
            			} else if (UserInfo.getInstance().getStatus() == 3) {
            				// Het han thue bao
                    		showMessage(8, UserInfo.getInstance().getStatusMessage());
                    		
                    		this.setTitle(Strings.get("TITLE_ERROR"));
                    		this.setSoftKeys("", Strings.get("SFK_EXIT"));
            			}
            	} else {
            		requestContent();
            	}                
            }                               
        }
        if (keyCode==-4 || keyCode==-8)
        {
            navigate(keyCode==-8);            
        }
        
        
    }
    
    private void showMessage(int mode, String msg) 
    {
    	message = msg;
    	lines = wrapText(message, shell.textFont, shell.ui,width() - 10);
    	
    	this.mode = mode;    	    
    	
    	if (textMenu == null) {
    		textMenu = new TextPanel(shell.ui,shell.textFont,0,Layout.margin+1,width(),height()-2*Layout.margin); 
    	}
    	
    	int menuHeight = (shell.ui.lineHeight()+Metrics.gap)*lines.size();
    	
    	System.out.println("ContentH="+menuHeight);
    	if (wideLayout) {
    		int menux;
    		if (menuHeight < height() - 2*Layout.margin) {
    			menux = (height() - 2*Layout.margin - menuHeight)/2 + Layout.margin;
    		} else {
    			menux = Layout.margin;
    		}
        	textMenu.setBounds(0,menux,width(), height() - Layout.margin - Layout.margin);
    	} else {
    		int menux;
    		if (menuHeight < height()) {
    			menux = (height() - menuHeight)/2;
    		} else {
    			menux = 0;
    		}
 
    		textMenu.setBounds(0,menux,width(),height());
    	}
    	
    	textMenu.addItem(msg);    	    
	}

    private void requestContent()
    {
    	if (loader != null){
    		try {
				loader.abort();
			} catch (Exception e) {
			}    		
    	}
    	
    	
    	NewsImageScreen screen=(NewsImageScreen)getScreen(6);
    	screen.title = null;
    	screen.body=null;
    	screen.byline=null;
    	System.gc();
    	
        loader=Downloader.shared;        
        loader.setMode(1);        
        loader.listener=this;        
        String url;
        Hashtable params;
        url="http://203.0.113.10/service/index.php/data2/getcontent/"+article.id;
    	params=new Hashtable();
        
        params.put("copy_id", UserInfo.getInstance().getCopyId());
        params.put("token", UserInfo.getInstance().getToken());
        loader.start(url,"POST", true, params);
       

    }
    

    public void setPointerOrigin(int x, int y)
    {
    	touchX = x;
    	touchY = y;
    }    
    
    public void onPointerDragged(int px, int py) {}

    public void onPointerReleased(int px, int py)
    {           	
    	
    	if (wideLayout && py>height()-Layout.margin) 
    	{
    		if (px < width()/2)
    		handleKey(-32);
    		else handleKey(-64);
    		return;
    	}
    	
    	int deltaX = px - touchX;
    	int deltaY = py - touchY;
    	
    	
        if (Math.abs(deltaX)>Math.abs(deltaY))
        {       	
            if (Math.abs(deltaX)<20)
            {                
                handleKey(-32);                
            }
            else if (deltaX<0)
                handleKey(-8);                
            else if (deltaX>0)
                handleKey(-4);            
        }        
        else
        {        	
            if (Math.abs(deltaY)<20)
            {
                handleKey(-32);
            }
            else if (deltaY<0) handleKey(-2);
            else handleKey(-1);
        }
    }
    
    final void navigate(boolean forward)
    {
    	
        if (forward && articleIndex==articleList.getItems().size()-1) return;
        if (!forward && articleIndex==0) return;
        
        Article next;
        
        if (forward) next=(Article)articleList.getItems().elementAt(++articleIndex);
        else next=(Article)articleList.getItems().elementAt(--articleIndex);        
        System.out.println("Next: "+articleIndex+" "+forward);
        
        //Use the other detail screen
        NewsDetailScreen detailA, detailB, screen;
        int index;        
        
        detailA=(NewsDetailScreen)getScreen(4);
        detailB=(NewsDetailScreen)getScreen(5);        
        
        if (this==detailA) {index=5; screen=detailB;}
        else {index=4; screen=detailA;}
        
        releaseScreen(index);
        
        screen.articleList=articleList;
        screen.article=next;
        screen.articleIndex=articleIndex;
             
        openScreen(index,this,forward?1:-1);
                
    }
    
    

    public void onResponse()
    {        
        renderState=2;
        retryState=-1;
        
        if (!loader.busy && !loader.failed)
        {
            if (loader.finished)
            {
                loader=null;
                return;
            }
            String text="";
            try
            {
                byte[] data=loader.getData();
                Node root=DocumentParser.parse(new ByteArrayInputStream(data),"UTF-8");
                Node content=root.getChild("content");
                text=content.getText();
            } catch (Throwable e) {}
            
            NewsImageScreen screen=(NewsImageScreen)getScreen(6);
            screen.articleList=articleList;
            screen.article=article;
            screen.articleIndex=articleIndex;
            
            //Keep the body and the loaded text on separate lines
            String separator="";
            if (article.body.length()>0 && article.body.charAt(article.body.length()-1)!='\n' && !text.startsWith("\n"))
                separator="\n";
            
            screen.title=article.title;
            screen.body=article.body+separator+text;
            screen.byline="("+article.byline+")";
            
            if (article.imageCount>0)
                screen.imageUrl="http://203.0.113.10/service/index.php/data2/getimage/"+article.id+"/"+"0/"+(width()-20)+"/"+height();
            else screen.imageUrl=null;
            
            releaseScreen(6);
            openScreen(6,this,1);
            loader=null;
            System.gc();
            return;
        }
        
        loader=null;
        showMessage(-1, Strings.get("MENU_RETRY"));
        setSoftKeys(Strings.get("SFK_YES"),Strings.get("SFK_NO"));
        retryState=0;
    }
    
    public void onDialogResult(int id, int selectedIndex, Object value)
    {
        if (id==1)
        {
            if (selectedIndex==1)
            {
                UserInfo.getInstance().setStatus("0");
                mode=-1;
                requestContent();
                return;
            }
        }
        else if (value==null)
        {
            dialog=null;
            setSoftKeys(Strings.get("SFK_SELECT"), Strings.get("SFK_BACK"));
            if (id==0)
            {
                UserInfo.getInstance().setStatus("0");
                handleKey(-16);
            }
        }
    }
    
    public final void invalidate()
    {
        if (loader!=null) loader.invalidate();
        renderState=2;
    }
    
    public final void onSizeChanged(int w, int h)
    {
        if (contentView!=null)
            contentView.setContent(article.title,""+article.body, "("+article.byline+")");
    }
    
    public void paintArrows(Graphics gfx, int offset)
    {
        if (!wideLayout) return;
        super.paintArrows(gfx, offset);
        if (Device.instance().orientation==0 && width()>=176)
        {
            if (articleIndex>0)
                gfx.drawImage(leftArrow, width()/2-2+offset, height()-Layout.smallMargin/2, 10);
            if (articleIndex<articleList.getCount()-1)
                gfx.drawImage(rightArrow, width()/2+2+offset, height()-Layout.smallMargin/2, 6);
        }
    }
}
